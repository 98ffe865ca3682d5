package app.api

import o7.c0_2

/**
 * URL path `oauth2/social/mobile/{provider}/login_with_code` with the OAuth2 parameters.
 */
internal class SocialCodeLoginUrl(private val provider: String, private val clientId: Int, private val state: String, private val redirectUri: String, private val responseType: String, private val scope: String) : (c0_2, c0_2) -> Unit { override fun invoke(url: c0_2, it: c0_2) { o7.e0_2.i(url, "oauth2/social/mobile/" + o7.b_2.q(provider) + "/login_with_code"); url.k().f("client_id", clientId.toString()); url.k().f("state", state); url.k().f("redirect_uri", redirectUri); url.k().f("response_type", responseType); url.k().f("scope", scope) } }
