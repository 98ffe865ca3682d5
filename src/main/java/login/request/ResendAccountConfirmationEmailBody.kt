/*
 * Serializable request body carrying only a username, for resending an account confirmation email.
 */
package login.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privonor.lib_login.entity.request.ResendAccountConfirmationEmailBody")
internal data class ResendAccountConfirmationEmailBody(
    private val username: String
)
