/*
 * Serializable request body for updating a user's name, gender and nickname fields.
 */
package login.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable.
 */
@Serializable
@SerialName("com.privonor.lib_login.entity.request.UpdateUserDetailsBody")
data class UpdateUserDetailsBody(
    @SerialName("first_name")
    val firstName: String?,
    val gender: String?,
    @SerialName("last_name")
    val lastName: String?,
    val nickname: String?
)
