/*
 * Serializable request pairing an action with a user id.
 */
package login.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id serializes under the key user.
 */
@Serializable
@SerialName("com.privonor.lib_login.entity.request.UpdateUserFriendsRequest")
data class UpdateUserFriendsRequest(
    val action: String,
    @SerialName("user")
    val userId: String
)
