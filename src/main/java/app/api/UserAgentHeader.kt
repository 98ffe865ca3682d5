/*
 * Appends the user agent under the literal header name User-Agent rather than an HttpHeaders
 * constant.
 */
package app.api

import io.ktor.http.HeadersBuilder

internal class UserAgentHeader(private val userAgent: String) : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        headers.append(
            "User-Agent",
            userAgent,
        )
    }
}
