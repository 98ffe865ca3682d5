package app.api

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

/**
 * Appends the given token to the request headers.
 */
internal class TokenHeaderSetterG(private val token: String) : (HeadersBuilder) -> Unit {
    /**
     * Token is fixed at construction, so a new token needs a new setter.
     */
    override fun invoke(headers: HeadersBuilder) {
        headers.append(HttpHeaders.Authorization, token)
    }
}
