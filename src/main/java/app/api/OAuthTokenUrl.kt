package app.api

import io.ktor.http.URLBuilder

/** URL path `oauth2/login/token` with `client_id` and `scope`. */
internal class OAuthTokenUrl(private val clientId: Int, private val scope: String) : (URLBuilder, URLBuilder) -> Unit { override fun invoke(url: URLBuilder, it: URLBuilder) { o7.e0_2.i(url, "oauth2/login/token"); url.parameters.append("client_id", clientId.toString()); url.parameters.append("scope", scope) } }
