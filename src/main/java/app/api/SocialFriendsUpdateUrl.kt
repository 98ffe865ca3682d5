package app.api

import o7.c0_2
import o7.e0_2

internal class SocialFriendsUpdateUrl(private val platform: String?) : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        e0_2.i(url, "users/me/social_friends/update")
        // Null platform omits the parameter entirely; an empty string is still sent.
        if (platform != null) {
            url.k().f("platform", platform)
        }
    }
}
