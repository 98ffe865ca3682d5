package app.api

import o7.b_2
import o7.c0_2
import o7.e0_2

/**
 * Same path as DeviceUrl but takes deviceId as a String, unconverted.
 */
internal class DeviceRemoveUrl(deviceId: String) : (c0_2, c0_2) -> Unit {
    private val deviceId: String = deviceId

    override fun invoke(url: c0_2, context: c0_2) {
        e0_2.i(url, "users/me/devices/${b_2.q(deviceId)}")
    }
}
