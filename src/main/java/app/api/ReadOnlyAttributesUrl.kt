/*
 * Stateless object giving e0_2.i the string attributes/users/me/get_read_only and adding no
 * parameters.
 */
package app.api

import io.ktor.http.URLBuilder
import o7.e0_2

internal object ReadOnlyAttributesUrl : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        e0_2.i(url, "attributes/users/me/get_read_only")
    }
}
