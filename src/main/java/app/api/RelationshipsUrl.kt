/*
 * Passes users/me/relationships to e0_2.i with no query parameters, unlike RelationshipsQuery.
 */
package app.api

import io.ktor.http.URLBuilder
import o7.e0_2

internal object RelationshipsUrl : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        e0_2.i(url, "users/me/relationships")
    }
}
