/*
 * Stands in for a network adapter that could not be set up. The constructor fixes its state and
 * error message, and every version property reports "Invalid". prepareSettings does nothing, and
 * initMain throws NotImplementedError.
 */
package com.velvovik.internal.impl

import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInfo

internal class InvalidMediationAdapter(net: String, error: String?) :
    MediationAdapter(net) {

    init {
        state = 52
        errorMessage = error
    }

    override val adapterVersion: String
        get() = "Invalid"

    override val verifyError: String
        get() = "Invalid"

    override val requiredVersion: String
        get() = ""

    override val versionAndVerify: String
        get() = "Invalid"

    override fun prepareSettings(info: MediationInfo) {
    }

    override fun initMain() {
        throw NotImplementedError("Invalid")
    }

}
