/*
 * Yandex interstitial adapter: each request creates a new InterstitialAdLoader with the placement
 * and ad data, and the loaded InterstitialAd is kept until dispose. showAd sets this object as
 * event listener before showing. Impressions pass the tracking data to YandexAdHelper before the
 * impression is handled.
 */
package com.velvovik.adapters.yandex

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

class YandexInterstitialAd(
    placementId: String,
    private val adData: String? = null,
    private val trackingData: String? = null
) : MediationAgent(placementId), InterstitialAdEventListener, InterstitialAdLoadListener {

    private var adLoader: InterstitialAdLoader? = null
    private var interstitialAd: InterstitialAd? = null

    init {
        setWaitForPayments(true)
        setShowWithoutNetwork(false)
    }

    /**
     * Counts as cached only while the base agent agrees and a loaded ad is held.
     */
    override fun isAdCached(): Boolean {
        return super.isAdCached() && interstitialAd != null
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val adLoader = InterstitialAdLoader(context)
        adLoader.setAdLoadListener(this)
        adLoader.loadAd(YandexAdHelper.createLoadConfiguration(placementId, adData))
        // The loader is kept in a field after loadAd, and disposeAd clears it.
        this.adLoader = adLoader
    }

    override fun disposeAd() {
        super.disposeAd()
        interstitialAd = null
        adLoader = null
    }

    override fun showAd(activity: Activity) {
        val ad = interstitialAd
        if (ad == null) {
            // Reached when no ad has loaded yet or after disposeAd.
            onAdNotReadyToShow()
        } else {
            // The event listener is set only here, right before show.
            ad.setAdEventListener(this)
            ad.show(activity)
        }
    }

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        // The ad is stored before onAdLoaded so that isAdCached already sees it.
        this.interstitialAd = interstitialAd
        onAdLoaded()
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        YandexAdHelper.handleLoadError(this, error)
    }

    override fun onAdDismissed() {
        onAdClosed()
    }

    override fun onAdFailedToShow(adError: AdError) {
        // Only the SDK error description survives, wrapped in an Exception.
        onAdFailedToShow(Exception(adError.description))
    }

    override fun onAdImpression(data: ImpressionData?) {
        YandexAdHelper.trackImpression(trackingData)
        YandexAdHelper.handleImpression(this, data)
    }
}
