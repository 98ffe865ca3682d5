package app.api

import o7.c0_2

/**
 * URL path `oauth2/user` with the OAuth2 parameters; `locale` is only added when given.
 */
internal class OAuthUserUrl(private val responseType: String, private val clientId: Int, private val scope: String, private val state: String, private val redirectUri: String, private val locale: String?) : (c0_2, c0_2) -> Unit { override fun invoke(url: c0_2, it: c0_2) { o7.e0_2.i(url, "oauth2/user"); url.k().f("response_type", responseType); url.k().f("client_id", clientId.toString()); url.k().f("scope", scope); url.k().f("state", state); url.k().f("redirect_uri", redirectUri); if (locale != null) url.k().f("locale", locale) } }
