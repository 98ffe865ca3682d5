/*
 * Drives a fullscreen ad as a mediation agent. requestAd creates an l0_2 on the application
 * context, attaches this agent as its listener and loads the optional bid markup. showAd plays the
 * stored ad on the given activity. FullscreenAdListener callbacks report load, start, end, clicks,
 * impressions and failures to the base class.
 */
package com.velvovik.adapters.vungle

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.vungle.ads.FullscreenAdListener
import com.vungle.ads.e0_2
import com.vungle.ads.VungleError
import com.vungle.ads.l0_2
import com.vungle.ads.BaseAd

open class VungleInterstitialAd(id: String, private val adMarkup: String?)
    : MediationAgent(id), FullscreenAdListener {

    init {
        setWaitForPayments(true)
    }

    private var fullscreenAd: e0_2? = null

    override fun disposeAd() {
        super.disposeAd()
        // Disposal only drops the reference; no method is called on the ad.
        fullscreenAd = null
    }

    /**
     * These protected accessors let subclasses read the markup and replace the stored ad.
     */
    protected fun getAdMarkup(): String? = adMarkup

    /**
     * The ad counts as ready only when the base class reports it cached and an ad object is
     * stored.
     */
    override fun isAdCached(): Boolean = super.isAdCached() && fullscreenAd != null

    protected fun setFullscreenAd(value: e0_2?) {
        fullscreenAd = value
    }

    override fun requestAd() {
        val newAd = l0_2(context.applicationContext, placementId)
        newAd.adListener = this
        newAd.load(adMarkup)
        setFullscreenAd(newAd)
    }

    override fun showAd(activity: Activity) {
        val ad = fullscreenAd
        // Without a stored ad, the base class is told the ad is not ready and nothing is played.
        if (ad == null) onAdNotReadyToShow()
        else ad.play(activity)
    }

    override fun onAdStart(baseAd: BaseAd) {
        onAdShown()
    }

    override fun onAdEnd(baseAd: BaseAd) {
        onAdClosed()
    }

    override fun onAdImpression(baseAd: BaseAd) {
        onAdRevenuePaid()
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {}

    override fun onAdClicked(baseAd: BaseAd) {
        onAdClicked()
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        creativeIdentifier = baseAd.creativeId
        onAdLoaded()
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        mapLoadError(adError)
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        // Play failures go to mapShowError, while load failures go to mapLoadError.
        mapShowError(adError)
    }

}
