package app.api

import io.ktor.http.URLBuilder
import io.ktor.http.encodeURLPathPart
import o7.e0_2

internal class SocialProvidersUrl(private val provider: String) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        // Provider passes through encodeURLPathPart before being joined into the path.
        e0_2.i(url, "users/me/social_providers/${provider.encodeURLPathPart()}")
    }
}
