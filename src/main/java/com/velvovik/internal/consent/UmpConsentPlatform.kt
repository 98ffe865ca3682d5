/*
 * Runs the consent flow with the Google User Messaging Platform. requestInfo starts a consent info
 * update with this object as both callbacks. On success it sets ready and calls checkAndShow,
 * which finishes early on a not-required status, a missing form or obtained consent, and otherwise
 * shows a cached form or loads one. Every UMP error goes through handleFormError, which maps it to
 * a status for finish or switches to the simple platform.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log
import com.velvovik.internal.services.AdsServices
import com.cleversolutions.ads.android.CAS
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class UmpConsentPlatform(
    context: Context
) : ConsentPlatform(), UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener, ConsentInformation.OnConsentInfoUpdateFailureListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener, ConsentForm.OnConsentFormDismissedListener {

    @JvmField
    val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    @JvmField
    var loadedForm: ConsentForm? = null

    /**
     * Blocks a second update while one is in flight; both update callbacks clear it.
     */
    @JvmField
    var infoRequested = false

    override fun requestInfo() {
        if (infoRequested) return
        // Without a usable activity, resolveActivity has already finished the flow, so nothing is
        // requested.
        val activity = resolveActivity() ?: return
        val requestParameters = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(
            AdsServices.privacy.taggedAudience == 1
        )


        val testDevices = CAS.settings.getTestDeviceIDs()
        // Debug settings are attached when force testing is on or any test device ids are set, and
        // each id is added as a hashed test device.
        if (testing || testDevices.isNotEmpty()) {
            val debugSettings = ConsentDebugSettings.Builder(activity)
                .setDebugGeography(priority)
                .setForceTesting(testing)
            for (hashedDeviceId in testDevices) {
                debugSettings.addTestDeviceHashedId(hashedDeviceId as String)
            }
            requestParameters.setConsentDebugSettings(debugSettings.build())
        }
        infoRequested = true
        consentInformation.requestConsentInfoUpdate(
            activity,
            requestParameters.build(),
            this,
            this
        )
    }

    override fun checkAndShow() {
        val consentStatus = consentInformation.consentStatus
        if (consentStatus == 1) { // ConsentInformation.ConsentStatus.NOT_REQUIRED
            finish(4)
            return
        }
        if (!consentInformation.isConsentFormAvailable) {
            finish(5)
            return
        }
        // With debugEnabled set, obtained consent still shows the form again.
        if (!debugEnabled && consentStatus == 3) { // ConsentInformation.ConsentStatus.OBTAINED
            finish(3)
            return
        }
        // A form kept by onConsentFormLoadSuccess while no activity was usable is shown now and
        // cleared, so it is shown only once.
        loadedForm?.let { form ->
            val activity = resolveActivity() ?: return
            loadedForm = null
            if (AdsServices.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Show Google UMP form")
            }
            form.show(activity, this)
            return
        }
        val context = AdsServices.contextService.getContext()
        UserMessagingPlatform.loadConsentForm(context, this, this)
    }

    fun handleFormError(formError: FormError) {
        ConsentLog.println("Consent Flow", ": ", formError.message, Log.ERROR, "CAS.AI")

        // Code 2 or 4 gives 11, which finish retries while retryCount lasts; code 3 with "Activity
        // is destroyed." gives 12; unmatched errors give 10.
        val status = when (formError.errorCode) {
            1 -> {
                // This message and the publisher-misconfiguration one below switch to the simple
                // platform instead of finishing.
                if (formError.message.contains("Invalid response from server")) {
                    fallbackToSimple()
                    return
                }
                10
            }
            2, 4 -> 11
            3 -> {
                when (formError.message) {
                    "Activity is destroyed." -> 12

                    else -> if (formError.message.contains("Publisher misconfiguration: ")) {
                        fallbackToSimple()
                        return
                    } else {
                        10
                    }
                }
            }
            else -> 10
        }
        finish(status)
    }

    override fun onConsentInfoUpdateSuccess() {
        infoRequested = false
        ready = true
        checkAndShow()
    }

    override fun onConsentInfoUpdateFailure(formError: FormError) {
        infoRequested = false
        handleFormError(formError)
    }

    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        // When no activity is usable the form is kept; if silentOnError left this platform
        // current, a later run() reaches checkAndShow and shows it.
        val activity = resolveActivity() ?: run {
            loadedForm = form
            return
        }
        if (AdsServices.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Show Google UMP form")
        }
        form.show(activity, this)
    }

    override fun onConsentFormLoadFailure(formError: FormError) {
        handleFormError(formError)
    }

    override fun onConsentFormDismissed(formError: FormError?) {
        if (consentInformation.consentStatus == 3) { // ConsentInformation.ConsentStatus.OBTAINED
            if (formError != null) {
                ConsentLog.println("Consent Flow", ": ", "Dismissed with error: " + formError.message, Log.ERROR, "CAS.AI")
            }
            debugEnabled = false
            finish(3)
        } else {
            // A clean dismissal without obtained consent is reported as 4.
            if (formError == null) {
                finish(4)
            } else {
                handleFormError(formError)
            }
        }
    }
}
