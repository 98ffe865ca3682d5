/*
 * Builds the phone login request URL: e0_2.i receives oauth2/login/phone/request, then five query
 * parameters are appended from the constructor values.
 */
package app.api

import io.ktor.http.URLBuilder
import o7.e0_2

internal class PhoneLoginRequestUrl(
    private val responseType: String,
    private val clientId: Int,
    private val scope: String,
    private val state: String,
    private val redirectUri: String,
) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        e0_2.i(url, "oauth2/login/phone/request")
        url.parameters.append("response_type", responseType)
        // The only non-string value; clientId 1001 is appended as the text 1001.
        url.parameters.append("client_id", clientId.toString())
        url.parameters.append("scope", scope)
        url.parameters.append("state", state)
        url.parameters.append("redirect_uri", redirectUri)
    }
}
