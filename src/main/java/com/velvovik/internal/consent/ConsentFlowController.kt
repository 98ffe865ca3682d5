/*
 * Drives the consent dialog for the ad SDK. onDataLoaded applies the remote show mode to the
 * pending ConsentFlow request, then either reports a status at once or schedules startPlatform.
 * startPlatform picks a ConsentPlatform (UMP when the mode allows and its class exists, the simple
 * one otherwise), copies the request settings into it, stores it as currentPlatform and posts it
 * to run. Platforms report back through finishWithStatus, which clears currentPlatform and
 * presenting and then, on the main thread, records the resolved status and calls the dismiss
 * listener. Only one platform is tracked at a time, and a second start while one is current is
 * answered with status 13.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.ClassFinder
import com.velvovik.internal.Loggable
import com.velvovik.internal.RemoteSettings
import com.velvovik.internal.impl.AdManagerImpl
import com.velvovik.internal.services.AdsServices
import com.velvovik.sdk.base.TaskScheduler
import com.cleversolutions.ads.ConsentFlow
import java.lang.ref.WeakReference

class ConsentFlowController : Loggable {

    /**
     * Pending request handled by the first onDataLoaded; it is set to null there and in
     * startPlatform, so later remote updates do not present it again.
     */
    @JvmField
    var consentFlow: ConsentFlow? = ConsentFlow()

    /**
     * The remote consentFlowMode overrides this in onDataLoaded; 0 reports a status without
     * showing any form, 2 lets startPlatform try Google UMP before the simple platform, and
     * fallbackToSimple sets 1.
     */
    @JvmField
    var showMode = 2

    /**
     * Last status stored by notifyDismissed or by the mode-0 paths; the codes follow the labels in
     * dispatchStatus.
     */
    @JvmField
    var status = 3

    @JvmField
    var presenting = false

    @JvmField
    var currentPlatform: ConsentPlatform? = null

    /**
     * Logs the status label in debug mode, then posts the listener call through TaskScheduler; a
     * throwing listener is caught and logged so it cannot break the scheduled task, and a null
     * listener gets only the log.
     */
    fun dispatchStatus(status: Int, listener: ConsentFlow.OnDismissListener?) {
        if (AdsServices.debugMode) {
            ConsentLog.println(
                "Consent Flow", ": ", "Status: " + when (status) {
                    4 -> "not required"
                    5 -> "unavailable"
                    3 -> "obtained"
                    11 -> "no internet connection"
                    12 -> "failed without UI Context"
                    13 -> "failed due to another dialog already shown"
                    else -> "failed internal"
                }, Log.DEBUG, "CAS.AI"
            )
        }
        if (listener == null) return

        TaskScheduler.post {
            try {
                listener.onConsentFlowDismissed(status)
            } catch (e: Throwable) {
                Log.e("CAS.AI", "Consent Flow on dismiss listener error: " + e.javaClass.name, e)
            }
        }
    }

    fun onDataLoaded(data: RemoteSettings) {
        val configShowMode = data.consentFlowMode
        // A negative value such as -1 keeps the current mode, which starts at 2.
        if (configShowMode > -1) {
            showMode = configShowMode
        }
        consentFlow?.let { request ->
            consentFlow = null
            if (request.isEnabled()) {
                if (showMode == 0) {
                    val listener = request.getDismissListener()
                    // Mode 0 never shows a form: the status is 5 when privacy reports consent
                    // unavailable and 4 otherwise.
                    status = if (AdsServices.privacy.isConsentUnavailable()) {
                        5
                    } else {
                        4
                    }
                    dispatchStatus(status, listener)
                } else {
                    if (AdsServices.isTestMode()) {
                        request.setForceTesting(true)
                    }
                    if (AdsServices.debugMode) {
                        Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Presented automatically")
                    }
                    // Set before the post so the flow counts as presenting while startPlatform
                    // waits in the queue; automatic starts always allow retries.
                    presenting = true
                    TaskScheduler.post {
                        startPlatform(request, debug = false, retry = true)
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread; refreshes AdsServices state from the activity when bit 1 of
     * stateFlags is clear, then re-enters startPlatform.
     */
    private fun showFlow(activity: Activity, request: ConsentFlow, debug: Boolean, retry: Boolean) {
        if ((AdsServices.stateFlags and 1) != 1) {
            AdsServices.updateState(AdsServices.stateOf(activity))
        }
        AdsServices.consentController.startPlatform(request, debug, retry)
    }

    /**
     * Clears the current platform at once so a new start is not refused with 13, then hands the
     * status to notifyDismissed on the main thread.
     */
    fun finishWithStatus(status: Int, listener: ConsentFlow.OnDismissListener?) {
        currentPlatform = null
        presenting = false
        TaskScheduler.runOnMain {
            notifyDismissed(status, this, listener)
        }
    }

    private fun notifyDismissed(newStatus: Int, controller: ConsentFlowController, listener: ConsentFlow.OnDismissListener?){
        // The status that is stored and passed on is the one returned by updateConsentStatus,
        // which may differ from newStatus.
        AdsServices.privacy.updateConsentStatus(newStatus).let {
            controller.status = it
            controller.presenting = false
            controller.dispatchStatus(it, listener)

            if (AdsServices.isDisabled()) return
            // Pending work runs only after the consent outcome is recorded, and not at all when
            // the SDK is disabled.
            ClassFinder.runSafely(AdsServices.pendingTask)
            for (entry in AdsServices.managers.entries) {
                val manager = (entry.value as WeakReference<*>).get() as AdManagerImpl?
            }
        }
    }

    fun startPlatform(request: ConsentFlow, debug: Boolean, retry: Boolean) {
        consentFlow = null
        // A platform is still running, so this request is answered with 13 and the running one is
        // left alone.
        if (currentPlatform != null) {
            dispatchStatus(13, request.getDismissListener())
            return
        }
        // Same mode-0 result as in onDataLoaded, reported to this request's own listener.
        if (showMode == 0) {
            finishWithStatus(5, null)
            val listener = request.getDismissListener()
            status = if (AdsServices.privacy.isConsentUnavailable()) {
                5
            } else {
                4
            }
            dispatchStatus(status, listener)
            return
        }
        // When the state bit is missing and the request carries an activity, the start moves to
        // the main thread through showFlow and this call ends; without an activity the flow
        // continues with the current state.
        if ((AdsServices.stateFlags and 1) != 1) {
            request.getActivity()?.let { activity ->
                TaskScheduler.runOnMain {
                    showFlow(activity, request, debug, retry)
                }
                return
            }
        }
        val context = AdsServices.contextService.getContextOrNull()
        // Without a context no platform can be built, so the flow ends with 12.
        if (context == null) {
            finishWithStatus(12, null)
            dispatchStatus(12, request.getDismissListener())
            return
        }

        var platform: ConsentPlatform? = null
        // UMP is tried only in mode 2 and only when its class is on the classpath; a creation
        // error is logged and leaves platform null, so the simple platform is used.
        if (showMode == 2) {
            if (ClassFinder.findClass("com.google.android.ump.UserMessagingPlatform") != null) {
                if (AdsServices.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Create Google User Messaging platform")
                }
                try {
                    platform = ConsentPlatformFactory.createPlatform(context)
                } catch (e: Exception) {
                    Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Failed: $e")
                }
            }
            if (platform == null) {
                if (AdsServices.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Google User Messaging platform not included in build")
                }
            }
        }

        if (platform == null) {
            if (AdsServices.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Create Simple GDPR platform")
            }
            platform = SimpleConsentPlatform()
        }
        platform.debugEnabled = debug
        platform.activity = request.getActivity()
        platform.dismissListener = request.getDismissListener()
        platform.contextTag = request.getContextTag()
        platform.priority = request.getDebugGeography()
        platform.testing = request.isForceTesting()
        // A retrying platform gets three delayed retries for status 11 and keeps silentOnError at
        // its field value; otherwise status 12 stays silent only when the request has no activity.
        if (retry) {
            platform.retryCount = 3
        } else {
            platform.silentOnError = request.getActivity() == null
        }
        currentPlatform = platform
        presenting = true
        // The platform's run() begins with requestInfo because ready is still false.
        TaskScheduler.post(platform)
    }

    override fun getLogTag(): String = "Consent Flow"
}
