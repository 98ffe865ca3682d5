/*
 * Applied to a HeadersBuilder, appends the stored token unchanged, with no prefix added, as an
 * Authorization value.
 */
package app.api

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

internal class AccessTokenHeader(private val token: String) : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        headers.append(
            HttpHeaders.Authorization,
            token,
        )
    }
}
