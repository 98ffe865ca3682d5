package app.api

import o7.l_2
import o7.o_2

/**
 * Locale is written as given; no default is substituted when empty.
 */
internal class LocaleHeader(private val locale: String) : (l_2) -> Unit {
    override fun invoke(headers: l_2) {
        headers.f(
            o_2.a.e(),
            locale,
        )
    }
}
