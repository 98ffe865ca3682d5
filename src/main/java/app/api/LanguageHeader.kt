/*
 * Appends the language string under the Authorization header, as given, when applied to a
 * HeadersBuilder.
 */
package app.api

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

internal class LanguageHeader(private val language: String) : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        headers.append(
            HttpHeaders.Authorization,
            language,
        )
    }
}
