/*
 * Gives e0_2.i the users/me/login_urls string and adds the locale as a query parameter named
 * locale.
 */
package app.api

import io.ktor.http.URLBuilder
import o7.e0_2

internal class LoginUrlsUrl(private val locale: String) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        e0_2.i(url, "users/me/login_urls")
        url.parameters.append("locale", locale)
    }
}
