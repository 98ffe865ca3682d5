/*
 * Serializable password-reset request body whose private username property is still encoded as
 * "username".
 */
package login.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privonor.lib_login.entity.request.ResetPasswordBody")
internal data class ResetPasswordBody(
    private val username: String,
)
