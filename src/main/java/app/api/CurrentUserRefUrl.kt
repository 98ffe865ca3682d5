package app.api

import io.ktor.http.URLBuilder

/**
 * URL path `users/me`.
 */
internal object CurrentUserRefUrl : (URLBuilder, URLBuilder) -> Unit { override fun invoke(url: URLBuilder, it: URLBuilder) { o7.e0_2.i(url, "users/me") } }
