package app.api

import o7.l_2
import o7.o_2

/**
 * Passes the token as given; no prefix is added here.
 */
internal class BearerTokenHeader(private val token: String) : (l_2) -> Unit {
    override fun invoke(headers: l_2) {
        headers.f(
            o_2.a.e(),
            token,
        )
    }
}
