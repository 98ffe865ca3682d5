package app.api

import o7.c0_2
import o7.e0_2

internal class LoginUrlsUrl(private val locale: String) : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        e0_2.i(url, "users/me/login_urls")
        // Locale is sent unchanged; no format check or default applies.
        url.k().f("locale", locale)
    }
}
