package app.api

import o7.b_2
import o7.c0_2
import o7.e0_2

internal class SocialProvidersUrl(private val provider: String) : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        // Provider passes through b_2.q before being joined into the path.
        e0_2.i(url, "users/me/social_providers/${b_2.q(provider)}")
    }
}
