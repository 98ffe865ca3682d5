package app.api

import io.ktor.http.URLBuilder

/** URL path `users/account/code`. */
internal object AccountCodeUrl : (URLBuilder, URLBuilder) -> Unit { override fun invoke(url: URLBuilder, it: URLBuilder) { o7.e0_2.i(url, "users/account/code") } }
