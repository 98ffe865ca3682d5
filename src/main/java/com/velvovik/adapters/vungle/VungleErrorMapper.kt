/*
 * Extension functions route a VungleError to the agent's load or show failure callback by its
 * numeric code, and any code not listed falls to the final default branch.
 */
package com.velvovik.adapters.vungle

import com.velvovik.mediation.MediationAgent
import com.vungle.ads.VungleError

// Maps Vungle error codes to the mediation load error codes
fun MediationAgent.mapLoadError(error: VungleError) {
    when (error.code) {
        2, 201, 207, 222, 500, 30001 -> onAdFailedToLoad(error.errorMessage, 6)
        304, 307 -> onAdFailedToLoad("Ad Expired", 1001, 0)
        212 -> onAdFailedToLoad(3)
        217 -> onAdFailedToLoad(error.errorMessage, 2)
        10001, 10002 -> onAdFailedToLoad(3)
        else -> onAdFailedToLoad(error.errorMessage, 0)
    }
}

/**
 * Listed codes pass only the message as a plain Error, and other codes pass the VungleError
 * itself.
 */
fun MediationAgent.mapShowError(error: VungleError) {
    when (error.code) {
        210, 217, 304, 307 -> onAdFailedToShow(Error(error.errorMessage))
        else -> onAdFailedToShow(error)
    }
}
