/*
 * Loads a Yandex banner view for a placement and reports its events to the banner mediation agent.
 * Each load destroys any previous BannerAdView, then builds a new one with the requested size and
 * ad data. The view is held in _view, exposed through getView, and destroyed through
 * destroyMainThread on dispose.
 */
package com.velvovik.adapters.yandex

import android.view.View
import com.velvovik.mediation.BannerMediationAgent
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

class YandexBannerAd(
    placementId: String,
    private val adData: String? = null,
    private val trackingData: String? = null
) : BannerMediationAgent(placementId), BannerAdEventListener {

    private var _view: BannerAdView? = null

    init {
        setWaitForPayments(true)
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // The listener is detached before destroy so the old view stops calling back; a failure
        // here is only logged, and the new load goes ahead.
        _view?.apply {
            try {
                setBannerAdEventListener(null)
                destroy()
            } catch (e: Throwable) {
                warning("Destroy view: $e")
            }
        }
        _view = null
        val view = BannerAdView(context)
        // Visibility is set and then read back; if it does not stay VISIBLE, the load throws
        // instead of requesting an ad.
        view.visibility = View.VISIBLE
        if (view.visibility != View.VISIBLE) {
            throw Error("Ad blocked by OS")
        }
        _view = view
        view.setAdUnitId(placementId)
        // isInline picks an inline size and otherwise a fixed size, both built from the requested
        // width and height.
        size.apply {
            view.setAdSize(if (isInline)
                BannerAdSize.inlineSize(context, width, height)
            else
                BannerAdSize.fixedSize(context, width, height))
        }
        view.setBannerAdEventListener(this)
        view.layoutParams = createAdaptiveLayout()
        view.loadAd(YandexAdHelper.createAdRequest(adData))
    }

    override fun disposeAd() {
        super.disposeAd()
        // Reads the view through getView before _view is cleared.
        destroyMainThread(view)
        _view = null
    }

    override fun onDestroyMainThread(ad: Any) {
        super.onDestroyMainThread(ad)
        if (ad is BannerAdView) {
            ad.setBannerAdEventListener(null)
            ad.destroy()
        }
    }

    override fun getView(): BannerAdView? {
        return _view
    }

    fun setView(view: BannerAdView?) {
        _view = view
    }

    override fun onAdLoaded() {
        // Layout is recomputed once the ad has loaded, before the base agent is notified.
        _view?.layoutParams = createAdaptiveLayout()
        super.onAdLoaded()
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        YandexAdHelper.handleLoadError(this, error)
    }

    override fun onImpression(data: ImpressionData?) {
        YandexAdHelper.trackImpression(trackingData)
        YandexAdHelper.handleImpression(this, data)
    }

    override fun onLeftApplication() {

    }

    override fun onReturnedToApplication() {

    }
}
