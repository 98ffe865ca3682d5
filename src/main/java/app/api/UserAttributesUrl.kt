package app.api

import o7.c0_2
import o7.e0_2

/**
 * Fixed path with no parameters, so an object suffices instead of a class.
 */
internal object UserAttributesUrl : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        e0_2.i(url, "attributes/users/me/get")
    }
}
