package app.api

import o7.c0_2
import o7.e0_2

internal class PhoneConfirmUrl(private val clientId: Int) : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        e0_2.i(url, "oauth2/login/phone/confirm")
        // clientId is converted with toString, so 15 is sent as "15".
        url.k().f("client_id", clientId.toString())
    }
}
