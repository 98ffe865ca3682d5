package app.api

import o7.b_2
import o7.c0_2
import o7.e0_2

internal class DeviceLoginUrl(
    private val deviceId: String,
    private val clientId: Int,
    private val responseType: String,
    private val redirectUri: String,
    private val state: String,
    private val scope: String,
) : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        // Unlike DeviceUrl, deviceId is a String here and reaches b_2.q unconverted.
        e0_2.i(url, "oauth2/login/device/${b_2.q(deviceId)}")
        // clientId 3 is sent as decimal text "3".
        url.k().f("client_id", clientId.toString())
        url.k().f("response_type", responseType)
        url.k().f("redirect_uri", redirectUri)
        url.k().f("state", state)
        url.k().f("scope", scope)
    }
}
