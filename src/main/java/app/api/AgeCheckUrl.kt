/*
 * Stateless singleton that hands the URL builder and the string users/age/check to e0_2.i.
 */
package app.api

import io.ktor.http.URLBuilder
import o7.e0_2

internal object AgeCheckUrl : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        e0_2.i(url, "users/age/check")
    }
}
