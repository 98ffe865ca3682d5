/*
 * Shared consent helpers. preferences lazily fetches the app's default SharedPreferences and
 * caches them behind a WeakReference, fetching them again after collection. getVendorName turns a
 * consent platform vendor id into a display name.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.velvovik.internal.services.AdsServices
import java.lang.ref.WeakReference

object ConsentPreferences {

    @JvmField
    var preferencesRef: WeakReference<SharedPreferences>? = null

    @JvmStatic
    val preferences: SharedPreferences
        get() {
            var prefs = preferencesRef?.get()
            if (prefs == null) {
                // The application context is used so no activity is tied to the cached
                // preferences.
                val context = AdsServices.contextService.getContext().applicationContext
                prefs = PreferenceManager.getDefaultSharedPreferences(context)
                preferencesRef = WeakReference(prefs)
            }
            return prefs
        }


    @JvmStatic
    fun getVendorName(vendorId: Int) = when (vendorId) {
        2 -> "SFBX"
        3 -> "Liveramp"
        5 -> "Usercentrics"
        6 -> "Sourcepoint Dialogue"
        7 -> "Didomi"
        10 -> "Quantcast Choices"
        21 -> "Traffective"
        28 -> "Onetrust / Cookiepro"
        31 -> "Consentmanager"
        35 -> "BurdaForward GmbH"
        76 -> "Sibbo"
        90 -> "Commanders Act"
        123 -> "Iubenda"
        171 -> "Viber Media"
        300 -> "Google UMP"
        303 -> "Impala"
        306 -> "mobile.de"
        309 -> "Kleinanzeigen"
        318 -> "Seven.One Entertainment"
        348 -> "Outfit7"
        397 -> "Autoscout24"
        else -> "Unknown Id: $vendorId"
    }
}
