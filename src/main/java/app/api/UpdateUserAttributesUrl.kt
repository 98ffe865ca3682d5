/*
 * Stateless object handing e0_2.i the string attributes/users/me/update; it adds no query
 * parameters.
 */
package app.api

import io.ktor.http.URLBuilder
import o7.e0_2

internal object UpdateUserAttributesUrl : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        e0_2.i(url, "attributes/users/me/update")
    }
}
