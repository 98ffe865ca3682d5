/*
 * Holds a phone number decoded from JSON, which may be null.
 */
package login.response

import kotlinx.serialization.Serializable

@Serializable
internal data class PhoneResponse(
    val phone: String?
)
