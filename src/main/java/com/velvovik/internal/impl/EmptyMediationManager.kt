/*
 * A MediationManager that does nothing: it never reports an ad as ready, and it ignores every load
 * and refresh call. It only returns the ID it was built with and its own ManagerInfo.
 * ManagerBuilderImpl returns it for secondary processes and for a missing CAS ID.
 */
package com.velvovik.internal.impl

import android.app.Activity
import com.velvovik.sdk.base.ManagerInfo
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.MediationManager

internal class EmptyMediationManager(@JvmField val managerID: String) : MediationManager {

    @JvmField
    val managerInfo = ManagerInfo()

    override fun isBannerAdReady(): Boolean {
        return false
    }

    override fun getManagerInfo(): ManagerInfo {
        return managerInfo
    }

    override fun refreshBannerAd() {
    }

    override fun loadBannerAd(activity: Activity, callback: AdCallback?) {
    }

    override fun loadInterstitialAd(activity: Activity, callback: AdCallback?) {
    }

    override fun refreshInterstitialAd() {
    }

    override fun getID(): String {
        return managerID
    }

    override fun isInterstitialAdReady(): Boolean {
        return false
    }
}
