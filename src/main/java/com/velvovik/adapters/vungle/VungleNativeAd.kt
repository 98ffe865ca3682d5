/*
 * Loads a Vungle NativeAd and renders it into a View, which the banner mediation agent exposes
 * through getView. requestAd starts the load on the found activity, and onAdLoaded posts rendering
 * through TaskScheduler. renderAd then creates a VungleRenderedNativeAd and its view, and reports
 * success only when a view exists. disposeAd releases the rendered ad and clears the native ad and
 * view, so a render that runs later finds nothing.
 */
package com.velvovik.adapters.vungle

import android.view.View
import com.velvovik.mediation.BannerMediationAgent
import com.velvovik.sdk.base.TaskScheduler
import com.vungle.ads.NativeAd
import com.vungle.ads.NativeAdListener
import com.vungle.ads.VungleError
import com.vungle.ads.BaseAd

class VungleNativeAd(id: String, private val adMarkup: String?)
    : BannerMediationAgent(id), NativeAdListener {

    private var nativeAd: NativeAd? = null
    private var renderedAd: VungleRenderedNativeAd? = null
    private var adView: View? = null

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(renderedAd)
        renderedAd = null
        nativeAd = null
        setView(null)
    }

    override fun getView(): View? = adView

    /**
     * The ad counts as cached only with a rendered ad, which is set only by a successful render.
     */
    override fun isAdCached(): Boolean = super.isAdCached() && renderedAd != null

    override fun requestAd() {
        val newAd = NativeAd(findActivity(), placementId)
        newAd.adListener = this
        newAd.setAdOptionsPosition(1)
        newAd.load(adMarkup)
        nativeAd = newAd
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is VungleRenderedNativeAd) {
            target.releaseAd()
        }
    }

    fun setView(value: View?) {
        adView = value
    }

    override fun onAdEnd(baseAd: BaseAd) {}

    override fun onAdLeftApplication(baseAd: BaseAd) {}

    override fun onAdStart(baseAd: BaseAd) {}

    override fun onAdClicked(baseAd: BaseAd) {
        onAdClicked()
    }

    override fun onAdImpression(baseAd: BaseAd) {
        onAdRevenuePaid()
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        // Callbacks for any ad other than the current nativeAd are ignored, including callbacks
        // that arrive after disposal cleared it.
        if (nativeAd != baseAd) return
        creativeIdentifier = baseAd.creativeId
        // Rendering runs later through TaskScheduler, not inside the SDK callback.
        TaskScheduler.post(10) { renderAd(this) }
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        mapLoadError(adError)
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        // Play failures are reported as load failures through mapLoadError.
        onAdFailedToLoad(baseAd, adError)
    }

    companion object {
        private fun renderAd(owner: VungleNativeAd) {
            // nativeAd is read when the task runs; if disposal has cleared it, rendering stops
            // without reporting anything.
            val baseAd = owner.nativeAd ?: return
            val renderedAd = VungleRenderedNativeAd(baseAd)
            owner.setView(renderedAd.createView(owner, owner.size))
            // renderedAd is kept only when createView returned a view, so a failed render leaves
            // isAdCached false and is reported as a load failure.
            if (owner.getView() != null) {
                owner.renderedAd = renderedAd
                owner.onAdLoaded()
            } else {
                owner.onAdFailedToLoad("Failed to render the ad", 0)
            }
        }
    }
}
