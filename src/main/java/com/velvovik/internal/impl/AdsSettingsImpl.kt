/*
 * Holds the ad settings for the process, using -1 in the interval and mode fields to mean "not
 * set". The getters turn that marker into defaults: loading mode 2 and intervals of 0. Consent
 * that is still null counts as given. `applyRemoteSettings` copies each non-negative remote value
 * into these fields and records it as a bit in `remoteSettingsFlags`. It also keeps the loading
 * mode in shared preferences, saving a locally set value or restoring the saved one.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.util.Log
import com.velvovik.internal.ErrorLog
import com.velvovik.internal.LogTagProvider
import com.velvovik.internal.RemoteSettings
import com.velvovik.internal.consent.DebugLog
import com.velvovik.internal.services.AdsServices
import com.cleversolutions.ads.AdsSettings

internal class AdsSettingsImpl : AdsSettings, LogTagProvider {

    /**
     * Bit 1 marks the banner interval, bit 2 the interstitial interval and bit 4 the trial
     * interval as set remotely; a remote banner and trial value give 5.
     */
    @JvmField
    var remoteSettingsFlags = 0

    @JvmField
    var enabled = false

    @JvmField
    var consentGiven: Boolean? = null

    @JvmField
    var bannerRefreshInterval = -1

    @JvmField
    var interstitialInterval = -1

    @JvmField
    var trialAdFreeInterval = -1

    @JvmField
    var loadMode = -1

    @JvmField
    var taggedAudienceSet: Set<Any> = HashSet<Any>()

    override val debugMode: Boolean
        get() = AdsServices.debugMode

    override fun getTaggedAudienceSet(): Set<Any> {
        return taggedAudienceSet
    }

    override fun isConsentGiven(): Boolean {
        // Only an explicit false counts as refusal; both null and true return true.
        return consentGiven != false // If unknown return true
    }

    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun getLogTag() = "AdsSettings"

    override fun getLoadingMode(): Int {
        // Example: an unset loadMode of -1 returns 2, and a mode of 5 set by setLoadingMode
        // returns 5.
        return if (loadMode < 0) 2 else loadMode
    }

    override fun getInterstitialInterval(): Int {
        return if (interstitialInterval < 0) 0 else interstitialInterval
    }

    override fun getTrialAdFreeInterval(): Int {
        return if (trialAdFreeInterval < 0) 0 else trialAdFreeInterval
    }

    /**
     * In debug mode every value is logged, including out-of-range ones; only 0, 1 or 2 reaches the
     * targeting store, so 3 is logged as "3 (Invalid value ignored)" and then dropped.
     */
    override fun setTaggedAudience(ageGroup: Int) {
        if (AdsServices.debugMode) {
            val stringValue = when (ageGroup) {
                0 -> "Undefined"
                1 -> "Children"
                2 -> "NOT Children"
                else -> ageGroup.toString() + " (Invalid value ignored)"
            }
            DebugLog.logMessage("AdsSettings", ": ", "Tagged Audience = $stringValue", Log.DEBUG, "CAS.AI")
        }
        if (ageGroup in 0..2) {
            AdsServices.targeting.taggedAudience = ageGroup
        }
    }

    override fun setLoadingMode(loadingMode: Int) {
        // Stored as given, without a range check. It reaches preferences only through
        // `applyRemoteSettings`.
        loadMode = loadingMode
        if (AdsServices.debugMode) {
            DebugLog.logMessage("AdsSettings", ": ",
                "Loading mode = " + if (loadingMode == 5)
                    "Manual" else "Auto cache $loadingMode", Log.DEBUG, "CAS.AI")
        }
    }

    // Internal methods of class

    fun applyRemoteSettings(data: RemoteSettings) {
        // Without a context the method returns before anything is applied, so every field keeps
        // its earlier value.
        val context = AdsServices.contextService.getContextOrNull() ?: return
        try {
            val prefs = context.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // The test is > -1, so a remote 0 is still applied; only negative values leave the
            // local field untouched.
            if (data.bannerRefreshInterval > -1) {
                bannerRefreshInterval = data.bannerRefreshInterval
                remoteSettingsFlags = remoteSettingsFlags.or(1)
                if (AdsServices.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "AdsSettings [Remote Settings] " +
                            "Banner Ads refresh interval changed to ${data.bannerRefreshInterval} sec")
                }
            }
            if (data.interstitialInterval > -1) {
                interstitialInterval = data.interstitialInterval
                remoteSettingsFlags = remoteSettingsFlags.or(2)
                if (AdsServices.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "AdsSettings [Remote Settings] " +
                            "Interstitial Ads interval changed to ${data.interstitialInterval} sec")
                }
            }
            if (data.trialAdFreeInterval > -1) {
                trialAdFreeInterval = data.trialAdFreeInterval
                remoteSettingsFlags = remoteSettingsFlags.or(4)
                if (AdsServices.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "AdsSettings [Remote Settings] " +
                            "Trial Ad Free interval changed to ${data.trialAdFreeInterval} sec")
                }
            }
            // A mode set locally before this call is saved; otherwise the saved value is restored,
            // or -1 if none was saved. Example: setLoadingMode(5) saves 5, and a later run that
            // skips the call reads 5 back.
            if (loadMode > -1) {
                editor.putInt("pref_load_mode", loadMode)
            } else {
                loadMode = prefs.getInt("pref_load_mode", -1)
            }
            editor.apply()
        } catch (e: Throwable) {
            // Fields assigned before the failure keep their new values, because nothing is rolled
            // back.
            ErrorLog.logError(e, "Edit CAS Prefs failed: ", "CAS.AI", e)
        }
    }
}
