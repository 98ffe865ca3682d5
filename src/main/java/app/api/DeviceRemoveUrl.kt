/*
 * Passes e0_2.i a path ending in the device id after encodeURLPathPart, so an id such as a b
 * enters the path as a%20b.
 */
package app.api

import io.ktor.http.URLBuilder
import io.ktor.http.encodeURLPathPart
import o7.e0_2

internal class DeviceRemoveUrl(deviceId: String) : (URLBuilder, URLBuilder) -> Unit {
    private val deviceId: String = deviceId

    override fun invoke(url: URLBuilder, context: URLBuilder) {
        e0_2.i(url, "users/me/devices/${deviceId.encodeURLPathPart()}")
    }
}
