/*
 * Function object that, when applied to a HeadersBuilder, appends the accept string under the
 * Authorization header.
 */
package app.api

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

internal class AcceptHeader(private val accept: String) : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        headers.append(
            HttpHeaders.Authorization,
            accept,
        )
    }
}
