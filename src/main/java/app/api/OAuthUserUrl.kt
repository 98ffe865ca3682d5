package app.api

import io.ktor.http.URLBuilder

/**
 * URL path `oauth2/user` with the OAuth2 parameters; `locale` is only added when given.
 */
internal class OAuthUserUrl(private val responseType: String, private val clientId: Int, private val scope: String, private val state: String, private val redirectUri: String, private val locale: String?) : (URLBuilder, URLBuilder) -> Unit { override fun invoke(url: URLBuilder, it: URLBuilder) { o7.e0_2.i(url, "oauth2/user"); url.parameters.append("response_type", responseType); url.parameters.append("client_id", clientId.toString()); url.parameters.append("scope", scope); url.parameters.append("state", state); url.parameters.append("redirect_uri", redirectUri); if (locale != null) url.parameters.append("locale", locale) } }
