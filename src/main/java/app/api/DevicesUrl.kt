package app.api

import io.ktor.http.URLBuilder

/**
 * URL path `users/me/devices`.
 */
internal object DevicesUrl : (URLBuilder, URLBuilder) -> Unit { override fun invoke(url: URLBuilder, it: URLBuilder) { o7.e0_2.i(url, "users/me/devices") } }
