/*
 * Base for the consent platforms that AdsServices.consentController runs one at a time. run()
 * calls requestInfo until a subclass sets ready, then calls checkAndShow, and each entry point
 * returns early once this instance is no longer the controller's currentPlatform. finish turns a
 * status into a delayed retry, a silent stop, or a report through finishWithStatus, and
 * fallbackToSimple swaps in a SimpleConsentPlatform with the same settings. resolveActivity
 * supplies the activity that subclasses need before showing UI.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.FullscreenAdController
import com.velvovik.internal.services.AdsServices
import com.velvovik.sdk.base.TaskScheduler
import com.cleversolutions.ads.ConsentFlow

abstract class ConsentPlatform : Runnable {

    @JvmField
    var ready = false

    @JvmField
    var debugEnabled = false

    @JvmField
    var testing = false

    /**
     * Remaining retries for status 11; each one re-runs this platform after 1000 ms, so a value of
     * 3 allows up to four attempts in all.
     */
    @JvmField
    var retryCount = 0

    @JvmField
    var contextTag: String? = null

    @JvmField
    var activity: Activity? = null

    @JvmField
    var dismissListener: ConsentFlow.OnDismissListener? = null

    /**
     * When true, status 12 only drops the activity and leaves this platform current instead of
     * ending the flow.
     */
    @JvmField
    var silentOnError = true

    // Debug geography passed to the UMP request
    @JvmField
    var priority: Int = 1

    abstract fun requestInfo()

    abstract fun checkAndShow()

    /**
     * Falls back to the context service's activity and ends with 12 when there is none, its window
     * is null, it is destroyed, or a fullscreen ad is showing; a usable activity is kept for later
     * calls.
     */
    fun resolveActivity(): Activity? {
        var activity: Activity? = this.activity
        if (activity == null) {
            activity = AdsServices.contextService.getActivityOrNull()
        }
        if (activity == null) {
            Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Activity is null")
            finish(12)
            return null
        }
        if (activity.window == null) {
            Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Activity with null windows is passed in.")
            finish(12)
            return null
        }
        if (activity.isDestroyed) {
            Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Activity is destroyed")
            finish(12)
            return null
        }

        if (FullscreenAdController.visibleAd != null
            || activity.javaClass.name == "com.google.android.gms.ads.AdActivity"
        ) {
            Log.println(Log.WARN, "CAS.AI", "Consent Flow: Fullscreen Ad is visible")
            finish(12)
            return null
        }

        this.activity = activity
        return activity
    }

    open fun finish(status: Int) {
        val controller = AdsServices.consentController
        // Stale platforms, replaced by a fallback or a newer start, cannot report.
        if (controller.currentPlatform != this) return

        when (status) {
            11 -> {
                if (retryCount > 0) {
                    retryCount--
                    TaskScheduler.postDelayed(1000, this)
                    return
                }
            }
            12 -> {
                // Nothing is reported here, so the controller still points at this platform and a
                // later run() can pick up again.
                if (silentOnError) {
                    activity = null
                    return
                }
            }
        }

        controller.finishWithStatus(status, dismissListener)
        activity = null
        dismissListener = null
    }

    fun fallbackToSimple() {
        val controller = AdsServices.consentController
        if (controller.currentPlatform != this) return
        // A failing simple platform has nowhere to fall back to, so it ends with 10.
        if (this is SimpleConsentPlatform) {
            controller.finishWithStatus(10, dismissListener)
            return
        }

        // Mode 1 keeps later startPlatform calls from choosing UMP again.
        controller.showMode = 1
        if (AdsServices.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Create Simple GDPR platform")
        }

        val fallback = SimpleConsentPlatform().apply {
            dismissListener = this@ConsentPlatform.dismissListener
            activity = this@ConsentPlatform.activity
            contextTag = this@ConsentPlatform.contextTag

            silentOnError = this@ConsentPlatform.silentOnError
            debugEnabled = this@ConsentPlatform.debugEnabled
            testing = this@ConsentPlatform.testing
            priority = this@ConsentPlatform.priority
            retryCount = this@ConsentPlatform.retryCount
        }
        controller.currentPlatform = fallback
        // Runs on the current thread; this platform was replaced just before, so any further
        // callbacks to it are ignored.
        fallback.run()
    }

    override fun run() {
        if (AdsServices.consentController.currentPlatform != this) return

        if (ready) {
            checkAndShow()
        } else {
            requestInfo()
        }
    }
}
