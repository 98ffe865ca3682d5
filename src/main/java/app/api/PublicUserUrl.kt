package app.api

import io.ktor.http.URLBuilder
import io.ktor.http.encodeURLPathPart
import o7.e0_2

internal class PublicUserUrl(private val userId: String) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        // userId passes through encodeURLPathPart before joining the path between users and public.
        e0_2.i(url, "users/${userId.encodeURLPathPart()}/public")
    }
}
