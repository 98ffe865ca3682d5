package app.api

import io.ktor.http.URLBuilder

/** URL path `oauth2/user/resend_confirmation_link`; `locale` is only added when given. */
internal class ResendConfirmationUrl(private val clientId: Int, private val redirectUri: String, private val state: String, private val locale: String?) : (URLBuilder, URLBuilder) -> Unit { override fun invoke(url: URLBuilder, it: URLBuilder) { o7.e0_2.i(url, "oauth2/user/resend_confirmation_link"); url.parameters.append("client_id", clientId.toString()); url.parameters.append("redirect_uri", redirectUri); url.parameters.append("state", state); if (locale != null) url.parameters.append("locale", locale) } }
