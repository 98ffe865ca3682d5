package app.api

import o7.c0_2
import o7.e0_2

internal class OtcCodeUrl(
    private val projectId: String,
    private val login: String,
    private val operationId: String,
) : (c0_2, c0_2) -> Unit {
    override fun invoke(url: c0_2, context: c0_2) {
        e0_2.i(url, "otc/code")
        // Key spelling matters: projectId is camelCase, unlike operation_id below.
        url.k().f("projectId", projectId)
        url.k().f("login", login)
        url.k().f("operation_id", operationId)
    }
}
