package app.api

import io.ktor.http.URLBuilder
import io.ktor.http.encodeURLPathPart
import o7.e0_2

internal class DeviceUrl(private val deviceId: Int) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        // deviceId 5 becomes "5" before passing through encodeURLPathPart into the path.
        e0_2.i(url, "users/me/devices/${deviceId.toString().encodeURLPathPart()}")
    }
}
