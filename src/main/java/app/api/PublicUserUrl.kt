package app.api

import o7.b_2
import o7.c0_2
import o7.e0_2

internal class PublicUserUrl(private val userId: String) : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        // userId passes through b_2.q before joining the path between users and public.
        e0_2.i(url, "users/${b_2.q(userId)}/public")
    }
}
