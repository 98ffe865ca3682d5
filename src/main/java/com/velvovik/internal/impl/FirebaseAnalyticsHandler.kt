/*
 * Sends analytics events to FirebaseAnalytics through reflection. On the first call it looks up
 * the static getInstance and the logEvent method, then invokes logEvent on that instance with the
 * event name and bundle.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.os.Bundle
import com.velvovik.internal.services.AdsServices
import com.velvovik.sdk.base.CASAnalytics
import com.google.firebase.analytics.FirebaseAnalytics
import java.lang.reflect.Method

internal class FirebaseAnalyticsHandler : CASAnalytics.Handler {

    @JvmField
    var firebaseInstance: Any? = null

    @JvmField
    var logEventMethod: Method? = null

    override fun logEvent(eventName: String, content: Bundle) {
        // Lookup happens only while no instance is cached. Reflection errors reach the caller, and
        // the next call tries again. A null result from getInstance fails at the !! assertion.
        if (firebaseInstance == null) {
            val getInstanceMethod = FirebaseAnalytics::class.java
                .getMethod("getInstance", Context::class.java)
            // getInstance is static, so the receiver passed to invoke is null.
            firebaseInstance = getInstanceMethod.invoke(null, AdsServices.contextService.getContext())!!
            logEventMethod = FirebaseAnalytics::class.java
                .getMethod("logEvent", String::class.java, Bundle::class.java)
        }
        val instance = firebaseInstance ?: return
        val logEvent = logEventMethod ?: return
        logEvent.invoke(instance, eventName, content)
    }

}
