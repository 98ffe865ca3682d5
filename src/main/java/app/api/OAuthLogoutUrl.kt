package app.api

import o7.c0_2

/** URL path `oauth2/logout` with the `sessions` parameter. */
internal class OAuthLogoutUrl(private val sessions: String) : (c0_2, c0_2) -> Unit { override fun invoke(url: c0_2, it: c0_2) { o7.e0_2.i(url, "oauth2/logout"); url.k().f("sessions", sessions) } }
