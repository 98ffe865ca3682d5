package app.api

import o7.l_2
import o7.o_2

/**
 * Referer is passed unchanged; nothing here checks that it forms a URL.
 */
internal class RefererHeader(private val referer: String) : (l_2) -> Unit {
    override fun invoke(headers: l_2) {
        headers.f(
            o_2.a.e(),
            referer,
        )
    }
}
