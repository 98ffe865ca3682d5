package app.api

import o7.l_2
import o7.o_2

/**
 * contentType is written as given; no charset is appended here.
 */
internal class ContentTypeHeader(private val contentType: String) : (l_2) -> Unit {
    override fun invoke(headers: l_2) {
        headers.f(
            o_2.a.i(),
            contentType,
        )
    }
}
