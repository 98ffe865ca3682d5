package app.api

import o7.c0_2

/**
 * URL path `users/me/social_providers/{provider}/login_url` with the `login_url` parameter.
 */
internal class SocialLoginUrl(private val provider: String, private val loginUrl: String) : (c0_2, c0_2) -> Unit { override fun invoke(url: c0_2, it: c0_2) { o7.e0_2.i(url, "users/me/social_providers/" + o7.b_2.q(provider) + "/login_url"); url.k().f("login_url", loginUrl) } }
