package app.api

import o7.c0_2
import o7.e0_2

/**
 * Read counterpart to UserAttributesUrl at get_read_only, with no parameters.
 */
internal object ReadOnlyAttributesUrl : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        e0_2.i(url, "attributes/users/me/get_read_only")
    }
}
