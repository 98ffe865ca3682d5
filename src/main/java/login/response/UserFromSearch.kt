/*
 * Serializable user record from a search; avatar and tag may be null.
 */
package login.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privonor.lib_login.entity.response.UserFromSearch")
data class UserFromSearch(
    val avatar: String?,
    @SerialName("is_me") val isCurrentUser: Boolean,
    @SerialName("last_login") val lastLoginTime: String,
    val nickname: String,
    @SerialName("registered") val registeredTime: String,
    @SerialName("user_id") val privonorUserId: String,
    val tag: String?
)
