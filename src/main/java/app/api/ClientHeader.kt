package app.api

import o7.l_2
import o7.o_2

/**
 * Writes value as given; blank or empty strings are not rejected.
 */
internal class ClientHeader(private val value: String) : (l_2) -> Unit {
    override fun invoke(headers: l_2) {
        headers.f(
            o_2.a.e(),
            value,
        )
    }
}
