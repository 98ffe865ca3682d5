package app.api

import o7.c0_2

/** URL path `oauth2/login/token` with `client_id` and `scope`. */
internal class OAuthTokenUrl(private val clientId: Int, private val scope: String) : (c0_2, c0_2) -> Unit { override fun invoke(url: c0_2, it: c0_2) { o7.e0_2.i(url, "oauth2/login/token"); url.k().f("client_id", clientId.toString()); url.k().f("scope", scope) } }
