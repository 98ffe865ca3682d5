package app.api

import o7.c0_2
import o7.e0_2

internal class PhoneLoginRequestUrl(
    private val responseType: String,
    private val clientId: Int,
    private val scope: String,
    private val state: String,
    private val redirectUri: String,
) : (c0_2, c0_2) -> Unit {
    /**
     * Writes five query parameters in fixed order; clientId 12 is sent as "12".
     */
    override fun invoke(url: c0_2, context: c0_2) {
        e0_2.i(url, "oauth2/login/phone/request")
        url.k().f("response_type", responseType)
        url.k().f("client_id", clientId.toString())
        url.k().f("scope", scope)
        url.k().f("state", state)
        url.k().f("redirect_uri", redirectUri)
    }
}
