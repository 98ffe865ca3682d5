package app.api

import io.ktor.http.URLBuilder
import io.ktor.http.encodeURLPathPart

/** URL path `users/me/phone/{phoneNumber}` with the number encoded. */
internal class PhoneNumberUrl(private val phoneNumber: String) : (URLBuilder, URLBuilder) -> Unit { override fun invoke(url: URLBuilder, it: URLBuilder) { o7.e0_2.i(url, "users/me/phone/" + phoneNumber.encodeURLPathPart()) } }
