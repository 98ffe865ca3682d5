package app.api

import o7.l_2
import o7.o_2

/**
 * Accept is written verbatim; several types must already be joined into one string.
 */
internal class AcceptHeader(private val accept: String) : (l_2) -> Unit {
    override fun invoke(headers: l_2) {
        headers.f(
            o_2.a.e(),
            accept,
        )
    }
}
