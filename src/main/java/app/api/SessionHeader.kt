/*
 * Appends the session string unchanged under the Authorization header when this lambda runs on a
 * HeadersBuilder.
 */
package app.api

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

internal class SessionHeader(private val session: String) : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        headers.append(
            HttpHeaders.Authorization,
            session,
        )
    }
}
