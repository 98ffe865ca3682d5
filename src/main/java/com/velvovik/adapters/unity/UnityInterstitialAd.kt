/*
 * Loads and shows Unity Ads fullscreen ads through the static UnityAds API, and serves as both the
 * load listener and the show listener. Each load tags the request with a fresh UUID in
 * creativeIdentifier, and showAd passes that same id, so a show is tied to the latest load. Load
 * errors are mapped to the base class's numeric failure codes. Show callbacks become shown,
 * clicked, completed and closed events, and some show failures are dropped.
 */
package com.velvovik.adapters.unity

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.ads.UnityAdsShowOptions
import java.util.UUID

class UnityInterstitialAd(placementId: String) : MediationAgent(placementId),
        IUnityAdsLoadListener,
        IUnityAdsShowListener {

    override fun onRequestMainThread() {
        // A new id per load replaces the previous one, so the next show carries the id of the most
        // recent load.
        creativeIdentifier = UUID.randomUUID().toString()
        val loadOptions = UnityAdsLoadOptions()
        loadOptions.setObjectId(creativeIdentifier)
        UnityAds.load(placementId, loadOptions, this)
    }

    override fun onUnityAdsAdLoaded(placement: String?) {
        onAdLoaded()
    }

    override fun onUnityAdsFailedToLoad(placement: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
        // NO_FILL gives 3 and INVALID_ARGUMENT gives the message with 6. INITIALIZE_FAILED gives a
        // fixed message with 0, TIMEOUT gives 2, and a null or any other error gives the SDK
        // message with 0.
        if (error === UnityAds.UnityAdsLoadError.NO_FILL) {
            onAdFailedToLoad(3)
        } else if (error === UnityAds.UnityAdsLoadError.INVALID_ARGUMENT) {
            onAdFailedToLoad(message, 6)
        } else if (error === UnityAds.UnityAdsLoadError.INITIALIZE_FAILED) {
            onAdFailedToLoad("Not initialized", 0)
        } else if (error === UnityAds.UnityAdsLoadError.TIMEOUT) {
            onAdFailedToLoad(2)
        } else {
            onAdFailedToLoad(message, 0)
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd(activity: Activity) {
        // A finishing activity fails the show at once, without calling the SDK.
        if (activity.isFinishing) {
            onAdFailedToShow(Error("Target activity is finishing"))
            return
        }
        val showOptions = UnityAdsShowOptions()
        showOptions.setObjectId(creativeIdentifier)
        UnityAds.show(activity, placementId, showOptions, this)
    }

    override fun onUnityAdsShowStart(placement: String?) {
        onAdShown()
    }

    override fun onUnityAdsShowClick(placement: String?) {
        onAdClicked()
    }

    override fun onUnityAdsShowComplete(placement: String?, state: UnityAds.UnityAdsShowCompletionState?) {
        // A completed show reports onAdCompleted before onAdClosed; any other state only reports
        // the close.
        if (state === UnityAds.UnityAdsShowCompletionState.COMPLETED) onAdCompleted()
        onAdClosed()
    }

    override fun onUnityAdsShowFailure(
        placement: String?,
        error: UnityAds.UnityAdsShowError?,
        message: String?
    ) {
        // Some failures are ignored and report nothing: those for another placement, those with a
        // null error or message, and those of type TIMEOUT or INTERNAL_ERROR.
        if (placement != placementId || error == null || message == null
                || error === UnityAds.UnityAdsShowError.TIMEOUT
                || error === UnityAds.UnityAdsShowError.INTERNAL_ERROR) return

        // NO_CONNECTION is reported as an Error. Other errors are reported as an Exception, except
        // messages containing "Show Invocation Timeout", which are dropped.
        if (error === UnityAds.UnityAdsShowError.NO_CONNECTION) {
            onAdFailedToShow(Error(message))
        } else if (message.indexOf("Show Invocation Timeout") < 0) {
            onAdFailedToShow(Exception(message))
        }
    }
}
