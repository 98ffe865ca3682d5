package app.api

import o7.b_2
import o7.c0_2
import o7.e0_2

internal class SocialLoginTokenUrl(
    private val provider: String,
    private val clientId: Int,
    private val state: String,
    private val redirectUri: String,
    private val responseType: String,
    private val scope: String,
) : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        // Provider goes through b_2.q before joining the path; the other values become plain query
        // parameters.
        e0_2.i(url, "oauth2/social/${b_2.q(provider)}/login_with_token")
        // clientId 7 is sent as "7".
        url.k().f("client_id", clientId.toString())
        url.k().f("state", state)
        url.k().f("redirect_uri", redirectUri)
        url.k().f("response_type", responseType)
        url.k().f("scope", scope)
    }
}
