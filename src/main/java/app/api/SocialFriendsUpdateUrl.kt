/*
 * Passes users/me/social_friends/update to e0_2.i.
 */
package app.api

import io.ktor.http.URLBuilder
import o7.e0_2

internal class SocialFriendsUpdateUrl(private val platform: String?) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        e0_2.i(url, "users/me/social_friends/update")
        // The platform is optional: null sends no platform key at all rather than an empty value.
        if (platform != null) {
            url.parameters.append("platform", platform)
        }
    }
}
