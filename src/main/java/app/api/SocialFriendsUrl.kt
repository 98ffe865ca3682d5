package app.api

import o7.c0_2

/**
 * URL path `users/me/social_friends`; `platform` is only added when given.
 */
internal class SocialFriendsUrl(private val platform: String?, private val offset: Int, private val limit: Int, private val withXlUid: Boolean) : (c0_2, c0_2) -> Unit { override fun invoke(url: c0_2, it: c0_2) { o7.e0_2.i(url, "users/me/social_friends"); if (platform != null) url.k().f("platform", platform); url.k().f("offset", offset.toString()); url.k().f("limit", limit.toString()); url.k().f("with_xl_uid", withXlUid.toString()) } }
