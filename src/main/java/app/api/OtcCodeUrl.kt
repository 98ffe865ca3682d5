/*
 * Passes otc/code to e0_2.i, then appends projectId, login and operation_id query parameters in
 * that order; the key spellings differ in case style and must be kept verbatim.
 */
package app.api

import io.ktor.http.URLBuilder
import o7.e0_2

internal class OtcCodeUrl(
    private val projectId: String,
    private val login: String,
    private val operationId: String,
) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, context: URLBuilder) {
        e0_2.i(url, "otc/code")
        url.parameters.append("projectId", projectId)
        url.parameters.append("login", login)
        url.parameters.append("operation_id", operationId)
    }
}
