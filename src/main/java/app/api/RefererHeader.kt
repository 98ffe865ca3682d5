/*
 * Appends the referer string as a value of the Authorization header when applied to a
 * HeadersBuilder.
 */
package app.api

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

internal class RefererHeader(private val referer: String) : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        headers.append(
            HttpHeaders.Authorization,
            referer,
        )
    }
}
