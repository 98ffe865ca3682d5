package app.api

import o7.b_2
import o7.c0_2
import o7.e0_2

internal class DeviceUrl(private val deviceId: Int) : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        // deviceId 5 becomes "5" before passing through b_2.q into the path.
        e0_2.i(url, "users/me/devices/${b_2.q(deviceId.toString())}")
    }
}
