/*
 * Wraps a Unity Ads BannerView as a banner mediation agent. onRequestMainThread picks a size from
 * sizeId, builds the view on the found activity, tags the load with a fresh UUID as
 * creativeIdentifier and starts the load. The BannerView.IListener callbacks then report load,
 * failure, click and shown events to the base class. Both a load failure and disposal destroy the
 * current view through destroyMainThread and then clear the banner reference.
 */
package com.velvovik.adapters.unity

import com.velvovik.mediation.BannerMediationAgent
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import java.util.UUID

class UnityBannerAd(placement: String)
    : BannerMediationAgent(placement), BannerView.IListener {

    init {
        setWaitForPayments(true)
    }

    private var banner: BannerView? = null

    /**
     * The view is fetched for destruction before setBanner(null) clears it; in the other order
     * destroyMainThread would receive null.
     */
    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(getView())
        setBanner(null)
    }

    override fun getView(): BannerView? = banner

    override fun onRequestMainThread() {
        // sizeId 1 gives a leaderboard and 2 gives 300x250; any other value, including 0, gives
        // the standard size.
        val size = when (sizeId) {
            1 -> UnityBannerSize.leaderboard
            2 -> UnityBannerSize(300, 250)
            else -> UnityBannerSize.standard
        }
        val newBanner = BannerView(findActivity(), placementId, size)
        setBanner(newBanner)
        // The listener is attached before load so that callbacks from this load are delivered to
        // this agent.
        newBanner.listener = this
        // Each request gets a new random id, which is passed to the SDK as the object id of the
        // load.
        creativeIdentifier = UUID.randomUUID().toString()
        val loadOptions = UnityAdsLoadOptions()
        loadOptions.setObjectId(creativeIdentifier)
        newBanner.load(loadOptions)
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only BannerView targets get destroy(); other targets are left to the base
        // implementation.
        if (target is BannerView) target.destroy()
    }

    fun setBanner(value: BannerView?) {
        banner = value
    }

    override fun onBannerLoaded(bannerView: BannerView?) {
        onAdLoaded()
    }

    override fun onBannerFailedToLoad(bannerView: BannerView?, info: BannerErrorInfo?) {
        // The failed view is destroyed and dropped, so getView returns null afterwards.
        destroyMainThread(getView())
        setBanner(null)
        // Null info reports a fixed message with 0. NO_FILL reports code 3 with no message, and
        // any other error passes the SDK's message with 0.
        if (info == null) onAdFailedToLoad("Unknown error", 0)
        else if (info.errorCode === BannerErrorCode.NO_FILL)
            onAdFailedToLoad(3)
        else
            onAdFailedToLoad(info.errorMessage, 0)
    }

    override fun onBannerClick(bannerView: BannerView?) {
        onAdClicked()
    }

    override fun onBannerLeftApplication(bannerView: BannerView?) {
    }

    /**
     * A shown banner is reported as paid revenue; no other callback here calls onAdRevenuePaid.
     */
    override fun onBannerShown(bannerView: BannerView?) {
        onAdRevenuePaid()
    }

}
