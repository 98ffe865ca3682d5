/*
 * Rewarded variant of the interstitial adapter: requestAd builds and loads a RewardedAd with this
 * object as listener, and the reward callback is reported as ad completion.
 */
package com.velvovik.adapters.vungle

import com.vungle.ads.BaseAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener

internal class VungleRewardedAd(unitID: String, adMarkup: String?)
    : VungleInterstitialAd(unitID, adMarkup), RewardedAdListener {

    override fun requestAd() {
        RewardedAd(context.applicationContext, placementId).apply {
            adListener = this@VungleRewardedAd
            // The user ID is set only when it is non-empty.
            if (userID.isNotEmpty()) {
                setUserId(userID)
            }
            load(adMarkup)
            setFullscreenAd(this)
        }
    }

    override fun onAdRewarded(baseAd: BaseAd) {
        onAdCompleted()
    }
}
