package app.api

import o7.c0_2
import o7.e0_2

/**
 * Counterpart of UserAttributesUrl; only the last path segment, update, differs.
 */
internal object UpdateUserAttributesUrl : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        e0_2.i(url, "attributes/users/me/update")
    }
}
