/*
 * Appends the stored value under the Authorization header when the lambda is applied to a
 * HeadersBuilder.
 */
package app.api

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

internal class ClientHeader(private val value: String) : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        headers.append(
            HttpHeaders.Authorization,
            value,
        )
    }
}
