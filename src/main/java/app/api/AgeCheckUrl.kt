package app.api

import o7.c0_2
import o7.e0_2

/**
 * Stateless object: one shared instance serves every call, with no parameters.
 */
internal object AgeCheckUrl : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        e0_2.i(url, "users/age/check")
    }
}
