/*
 * Passes oauth2/login/phone/confirm to e0_2.i and appends clientId as the decimal client_id query
 * parameter.
 */
package app.api

import io.ktor.http.URLBuilder
import o7.e0_2

internal class PhoneConfirmUrl(private val clientId: Int) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        e0_2.i(url, "oauth2/login/phone/confirm")
        url.parameters.append("client_id", clientId.toString())
    }
}
