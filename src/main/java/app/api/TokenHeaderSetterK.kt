package app.api

import o7.l_2
import o7.o_2

/**
 * Appends the given token to the request headers.
 */
internal class TokenHeaderSetterK(private val token: String) : (l_2) -> Unit {
    /**
     * Token is fixed at construction, so a new token needs a new setter.
     */
    override fun invoke(headers: l_2) {
        headers.f(o_2.a.e(), token)
    }
}
