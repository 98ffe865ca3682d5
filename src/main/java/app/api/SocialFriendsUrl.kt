package app.api

import io.ktor.http.URLBuilder

/**
 * URL path `users/me/social_friends`; `platform` is only added when given.
 */
internal class SocialFriendsUrl(private val platform: String?, private val offset: Int, private val limit: Int, private val withXlUid: Boolean) : (URLBuilder, URLBuilder) -> Unit { override fun invoke(url: URLBuilder, it: URLBuilder) { o7.e0_2.i(url, "users/me/social_friends"); if (platform != null) url.parameters.append("platform", platform); url.parameters.append("offset", offset.toString()); url.parameters.append("limit", limit.toString()); url.parameters.append("with_xl_uid", withXlUid.toString()) } }
