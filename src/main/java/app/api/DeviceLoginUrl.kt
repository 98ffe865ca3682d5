/*
 * Builds the device login request: passes e0_2.i a path containing the encoded device id, then
 * adds five query parameters from the constructor values.
 */
package app.api

import io.ktor.http.URLBuilder
import io.ktor.http.encodeURLPathPart
import o7.e0_2

internal class DeviceLoginUrl(
    private val deviceId: String,
    private val clientId: Int,
    private val responseType: String,
    private val redirectUri: String,
    private val state: String,
    private val scope: String,
) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        // Unlike DeviceUrl, deviceId is a String here and reaches encodeURLPathPart unconverted.
        e0_2.i(url, "oauth2/login/device/${deviceId.encodeURLPathPart()}")
        // Parameters are appended, not set, so applying this lambda twice to one builder repeats
        // every key; clientId 42 is written as the text 42.
        url.parameters.append("client_id", clientId.toString())
        url.parameters.append("response_type", responseType)
        url.parameters.append("redirect_uri", redirectUri)
        url.parameters.append("state", state)
        url.parameters.append("scope", scope)
    }
}
