/*
 * Serializable body that starts authentication by phone number, with properties mapped to the
 * snake_case keys link_url, phone_number and send_link.
 */
package login.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privonor.lib_login.entity.request.StartAuthByPhoneBody")
internal data class StartAuthByPhoneBody(
    @SerialName("link_url") private val linkUrl: String?,
    @SerialName("phone_number") private val phoneNumber: String,
    @SerialName("send_link") private val sendLink: Boolean,
)
