package app.api

import o7.l_2
import o7.o_2

/**
 * Session is passed through as given; no trimming or validation happens.
 */
internal class SessionHeader(private val session: String) : (l_2) -> Unit {
    override fun invoke(headers: l_2) {
        headers.f(
            o_2.a.e(),
            session,
        )
    }
}
