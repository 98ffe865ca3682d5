package app.api

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

/**
 * Passes token unchanged; the first argument comes from HttpHeaders.Authorization, not the caller.
 */
internal class TokenHeaderB(private val token: String) : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        headers.append(
            HttpHeaders.Authorization,
            token,
        )
    }
}
