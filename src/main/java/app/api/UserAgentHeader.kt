package app.api

import o7.l_2

/**
 * userAgent is forwarded as given; nothing here builds or shortens it.
 */
internal class UserAgentHeader(private val userAgent: String) : (l_2) -> Unit {
    override fun invoke(headers: l_2) {
        headers.f(
            "User-Agent",
            userAgent,
        )
    }
}
