/*
 * Serializable result of a user age check, holding only whether it was accepted.
 */
package login.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privonor.lib_login.entity.response.CheckUserAgeResponse")
data class CheckUserAgeResponse(val accepted: Boolean)
