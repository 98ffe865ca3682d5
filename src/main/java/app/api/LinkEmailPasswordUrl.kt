package app.api

import io.ktor.http.URLBuilder

/** URL path `users/me/link_email_password` with the `login_url` parameter. */
internal class LinkEmailPasswordUrl(private val loginUrl: String) : (URLBuilder, URLBuilder) -> Unit { override fun invoke(url: URLBuilder, it: URLBuilder) { o7.e0_2.i(url, "users/me/link_email_password"); url.parameters.append("login_url", loginUrl) } }
