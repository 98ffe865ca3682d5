package app.api

import o7.c0_2

/** URL path `oauth2/user/resend_confirmation_link`; `locale` is only added when given. */
internal class ResendConfirmationUrl(private val clientId: Int, private val redirectUri: String, private val state: String, private val locale: String?) : (c0_2, c0_2) -> Unit { override fun invoke(url: c0_2, it: c0_2) { o7.e0_2.i(url, "oauth2/user/resend_confirmation_link"); url.k().f("client_id", clientId.toString()); url.k().f("redirect_uri", redirectUri); url.k().f("state", state); if (locale != null) url.k().f("locale", locale) } }
