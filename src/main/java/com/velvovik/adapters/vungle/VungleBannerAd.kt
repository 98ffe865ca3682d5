/*
 * Adapts a d2_2 view to the banner mediation agent, loading it with the optional bid markup given
 * at construction. onRequestMainThread builds, loads and stores the view. BannerAdListener
 * callbacks report load, failure, click and impression. disposeAd and onDestroyMainThread detach
 * the listener and finish the view.
 */
package com.velvovik.adapters.vungle

import com.velvovik.mediation.BannerMediationAgent
import com.vungle.ads.BannerAdListener
import com.vungle.ads.c2_2
import com.vungle.ads.d2_2
import com.vungle.ads.VungleError
import com.vungle.ads.BaseAd

class VungleBannerAd(id: String, private val adMarkup: String?)
    : BannerMediationAgent(id), BannerAdListener {

    init {
        setWaitForPayments(true)
    }

    private var bannerView: d2_2? = null

    override fun disposeAd() {
        super.disposeAd()
        // The current view is finished before the reference to it is cleared.
        destroyMainThread(getView())
        setBannerView(null)
    }

    override fun getView(): d2_2? = bannerView

    fun setBannerView(value: d2_2?) {
        bannerView = value
    }

    override fun onDestroyMainThread(target: Any) {
        // The listener is removed first, and only then is finishAd called on the view.
        if (target is d2_2) {
            target.adListener = null
            target.finishAd()
        }
    }

    override fun onRequestMainThread() {
        // sizeId 1 maps to c2_2.BANNER_LEADERBOARD and 2 maps to c2_2.MREC; any other value maps
        // to c2_2.BANNER.
        val size = when (sizeId) {
            1 -> c2_2.BANNER_LEADERBOARD
            2 -> c2_2.MREC
            else -> c2_2.BANNER
        }
        val newBannerView = d2_2(context, placementId, size)
        newBannerView.adListener = this
        newBannerView.layoutParams = createLayoutParams()
        newBannerView.load(adMarkup)
        setBannerView(newBannerView)
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onAdEnd(baseAd: BaseAd) {}

    override fun onAdImpression(baseAd: BaseAd) {
        onAdRevenuePaid()
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {}

    override fun onAdStart(baseAd: BaseAd) {}

    override fun onAdClicked(baseAd: BaseAd) {
        onAdClicked()
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        // The SDK's creative id is stored before the base class is told the ad loaded.
        creativeIdentifier = baseAd.creativeId
        onAdLoaded()
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        mapLoadError(adError)
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        // Play failures are routed to the load-failure handler, so they reach mapLoadError and are
        // never reported as a show error.
        onAdFailedToLoad(baseAd, adError)
    }

}
