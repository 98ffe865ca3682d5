/*
 * Appends the stored string under the Content-Type header; the value is not parsed or checked as a
 * media type here.
 */
package app.api

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

internal class ContentTypeHeader(private val contentType: String) : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        headers.append(
            HttpHeaders.ContentType,
            contentType,
        )
    }
}
