/*
 * Holds the one code string decoded from a JSON object's code key.
 */
package login.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privonor.lib_login.entity.response.OtcResponse")
data class OtcResponse(
    val code: String
)
