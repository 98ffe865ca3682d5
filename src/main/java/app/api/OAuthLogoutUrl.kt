package app.api

import io.ktor.http.URLBuilder

/** URL path `oauth2/logout` with the `sessions` parameter. */
internal class OAuthLogoutUrl(private val sessions: String) : (URLBuilder, URLBuilder) -> Unit { override fun invoke(url: URLBuilder, it: URLBuilder) { o7.e0_2.i(url, "oauth2/logout"); url.parameters.append("sessions", sessions) } }
