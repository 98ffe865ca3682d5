/*
 * Stateless object passing attributes/users/me/get to e0_2.i with no query parameters.
 */
package app.api

import io.ktor.http.URLBuilder
import o7.e0_2

internal object UserAttributesUrl : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        e0_2.i(url, "attributes/users/me/get")
    }
}
