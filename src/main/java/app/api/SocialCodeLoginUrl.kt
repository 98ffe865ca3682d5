package app.api

import io.ktor.http.URLBuilder
import io.ktor.http.encodeURLPathPart

/**
 * URL path `oauth2/social/mobile/{provider}/login_with_code` with the OAuth2 parameters.
 */
internal class SocialCodeLoginUrl(private val provider: String, private val clientId: Int, private val state: String, private val redirectUri: String, private val responseType: String, private val scope: String) : (URLBuilder, URLBuilder) -> Unit { override fun invoke(url: URLBuilder, it: URLBuilder) { o7.e0_2.i(url, "oauth2/social/mobile/" + provider.encodeURLPathPart() + "/login_with_code"); url.parameters.append("client_id", clientId.toString()); url.parameters.append("state", state); url.parameters.append("redirect_uri", redirectUri); url.parameters.append("response_type", responseType); url.parameters.append("scope", scope) } }
