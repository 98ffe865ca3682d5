package app.api

import o7.c0_2
import o7.e0_2

internal class RelationshipsQuery(
    private val after: String?,
    private val limit: Int,
    private val type: String,
    private val sortBy: String,
    private val sortOrder: String,
) : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        e0_2.i(url, "users/me/relationships")
        // Null omits the after parameter instead of sending it empty.
        if (after != null) {
            url.k().f("after", after)
        }
        // No range check here; limit 20 is sent as text "20".
        url.k().f("limit", limit.toString())
        url.k().f("type", type)
        url.k().f("sort_by", sortBy)
        url.k().f("sort_order", sortOrder)
    }
}
