package app.api

import o7.c0_2
import o7.e0_2

/**
 * Stateless singleton that adds only a fixed path, no query parameters.
 */
internal object MePhoneUrl : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        e0_2.i(url, "users/me/phone")
    }
}
