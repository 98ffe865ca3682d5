/*
 * Serializable request body holding one non-null phone number, encoded under the key phone_number.
 */
package login.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privonor.lib_login.entity.request.UpdateUserPhoneBody")
data class UpdateUserPhoneBody(
    @SerialName("phone_number")
    val phoneNumber: String
)
