package app.api

import o7.c0_2
import o7.e0_2

/**
 * Same path as RelationshipsQuery, without paging, type or sort parameters.
 */
internal object RelationshipsUrl : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        e0_2.i(url, "users/me/relationships")
    }
}
