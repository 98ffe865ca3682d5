package app.api

import o7.l_2
import o7.o_2

/**
 * Language is passed unchanged; no fallback applies for empty strings.
 */
internal class LanguageHeader(private val language: String) : (l_2) -> Unit {
    override fun invoke(headers: l_2) {
        headers.f(
            o_2.a.e(),
            language,
        )
    }
}
