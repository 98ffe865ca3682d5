/*
 * Stateless object passing the URL builder and users/me/phone to e0_2.i.
 */
package app.api

import io.ktor.http.URLBuilder
import o7.e0_2

internal object MePhoneUrl : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        e0_2.i(url, "users/me/phone")
    }
}
