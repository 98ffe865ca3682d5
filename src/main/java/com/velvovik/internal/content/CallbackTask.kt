/*
 * Wraps an optional ad callback as a reusable Runnable that delivers one numbered ad event at a
 * time. `post` stores the event code and argument in shared fields and schedules the task, and
 * `run` later passes them to `dispatch`, which maps each code to a callback method. Codes 4 and 7
 * are composites that dispatch two codes in turn. Any exception from a listener or a failed
 * argument cast is caught and logged.
 */
package com.velvovik.internal.content

import android.util.Log
import com.velvovik.sdk.base.TaskScheduler
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler

internal class CallbackTask(@JvmField val callback: AdCallback?) : Runnable {

    /**
     * -1 means nothing has been posted; `dispatch` has no branch for -1, so running the task in
     * that state calls nothing.
     */
    @JvmField
    var eventType = -1

    @JvmField
    var eventArg1: Any = Unit

    companion object {
        @JvmStatic
        fun dispatch(callback: AdCallback, eventType: Int, arg: Any?) {
            // Built before the try so that the catch block can name the event code in its log
            // line.
            val tag = "Callback: $eventType"
            try {
                when (eventType) {
                    0 -> callback.onClicked()

                    1 -> callback.onComplete()

                    2 -> callback.onClosed()

                    3 -> {
                        callback.onShowFailed(arg as String)
                    }

                    4 -> {
                        // Each nested call has its own try, so a throwing onShowFailed still lets
                        // onClosed run.
                        dispatch(callback, 3, arg)
                        dispatch(callback, 2, arg)
                    }

                    5 -> callback.onShown(arg as AdStatusHandler)

                    // Callbacks that do not implement AdPaidCallback are skipped without an error.
                    6 -> (callback as? AdPaidCallback)?.onAdRevenuePaid(arg as AdStatusHandler)

                    7 -> {
                        dispatch(callback, 5, arg)
                        dispatch(callback, 6, arg)
                    }
                }
            } catch (e: Throwable) {
                Log.e("CAS.AI", "$tag: ${e.javaClass.name}", e)
            }
        }
    }

    override fun run() {
        val callback = this.callback ?: return
        dispatch(callback, eventType, eventArg1)
    }

    /**
     * The fields are overwritten even when callback is null and nothing is scheduled; a second
     * post before the task runs means only the latest code and argument are delivered.
     */
    fun post(eventType: Int, arg: Any) {
        this.eventType = eventType
        eventArg1 = arg
        if (this.callback != null) {
            TaskScheduler.post(this)
        }
    }
}
