/*
 * Appends the token string exactly as given under Authorization; no scheme prefix is added by this
 * class.
 */
package app.api

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

internal class BearerTokenHeader(private val token: String) : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        headers.append(
            HttpHeaders.Authorization,
            token,
        )
    }
}
