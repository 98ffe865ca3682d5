package app.api

import io.ktor.http.URLBuilder
import io.ktor.http.encodeURLPathPart

/**
 * URL path `users/me/social_providers/{provider}/login_url` with the `login_url` parameter.
 */
internal class SocialLoginUrl(private val provider: String, private val loginUrl: String) : (URLBuilder, URLBuilder) -> Unit { override fun invoke(url: URLBuilder, it: URLBuilder) { o7.e0_2.i(url, "users/me/social_providers/" + provider.encodeURLPathPart() + "/login_url"); url.parameters.append("login_url", loginUrl) } }
