/*
 * Applied to a HeadersBuilder, appends the locale string unchanged as a value of the Authorization
 * header.
 */
package app.api

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

internal class LocaleHeader(private val locale: String) : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        headers.append(
            HttpHeaders.Authorization,
            locale,
        )
    }
}
