/*
 * Builds the paged relationships listing: e0_2.i gets users/me/relationships, then paging and sort
 * query parameters follow.
 */
package app.api

import io.ktor.http.URLBuilder
import o7.e0_2

internal class RelationshipsQuery(
    private val after: String?,
    private val limit: Int,
    private val type: String,
    private val sortBy: String,
    private val sortOrder: String,
) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        e0_2.i(url, "users/me/relationships")
        // A null cursor leaves the after key out entirely, as for a first page; any non-null value
        // is appended as given.
        if (after != null) {
            url.parameters.append("after", after)
        }
        url.parameters.append("limit", limit.toString())
        url.parameters.append("type", type)
        url.parameters.append("sort_by", sortBy)
        url.parameters.append("sort_order", sortOrder)
    }
}
