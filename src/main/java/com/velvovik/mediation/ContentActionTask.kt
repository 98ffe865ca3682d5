package com.velvovik.mediation

import com.velvovik.internal.content.BaseContentWrapper
import java.util.concurrent.Callable

/**
 * Task that runs an action code on the [target] agent
 *
 * @param target agent to notify
 * @param action code of the action to run
 * @param payload object for the action, for example a [BaseContentWrapper]
 * @param extra Additional param for the action
 */
class ContentActionTask(
    @JvmField val target: MediationAgent,
    @JvmField val action: Byte,
    @JvmField val payload: Any? = null,
    @JvmField val extra: Any? = null
) : Runnable, Callable<Any?> {

    override fun call(): Any {
        val ad = payload
        // Only action 22 with a non-null payload is handled here. It returns true when it ran and
        // false otherwise.
        if (action == 22.toByte() && ad != null) {
            target.onDestroyMainThread(ad)
            return true
        }
        return false
    }

    override fun run() {
        val what = action.toInt()
        try {
            // Wrong payload or extra types throw here and are logged as a warning instead of
            // propagating. Unknown actions do nothing.
            when (what) {
                0 -> target.onRequestSuccess()
                4 -> (payload as BaseContentWrapper).bind(target)
                11 -> try {
                    target.onRequestMainThread()
                } catch (t: Throwable) {
                    // A throwing main-thread request is reported as a load failure with code 0 and
                    // a 360000 ms delay.
                    target.onAdFailedToLoad(t.toString(), 0, 360000)
                }
                12 -> (payload as BaseContentWrapper).onFailure(target, extra as Throwable)
            }
        } catch (other: Throwable) {
            target.warning("Action $what exception: $other")
        }
    }

}
