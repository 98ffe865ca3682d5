/*
 * Builds the social login-with-token URL for one provider: e0_2.i receives a path embedding the
 * encoded provider, and five query parameters follow.
 */
package app.api

import io.ktor.http.URLBuilder
import io.ktor.http.encodeURLPathPart
import o7.e0_2

internal class SocialLoginTokenUrl(
    private val provider: String,
    private val clientId: Int,
    private val state: String,
    private val redirectUri: String,
    private val responseType: String,
    private val scope: String,
) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        // Provider goes through encodeURLPathPart before joining the path; the other values become plain query
        // parameters.
        e0_2.i(url, "oauth2/social/${provider.encodeURLPathPart()}/login_with_token")
        // Append adds entries, so reusing one URLBuilder across two invocations duplicates each
        // key; clientId 3 is written as the text 3.
        url.parameters.append("client_id", clientId.toString())
        url.parameters.append("state", state)
        url.parameters.append("redirect_uri", redirectUri)
        url.parameters.append("response_type", responseType)
        url.parameters.append("scope", scope)
    }
}
