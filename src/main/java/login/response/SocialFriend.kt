package login.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import login.social.SocialPlatform

/**
 * Represents a friend from a social network.
 *
 * Contains information about a user and their social network account.
 *
 * @property avatar friend's avatar
 * @property name friend's nickname
 * @property platform social network type
 * @property socialNetworkUserId ID of friend's social network account
 * @property privonorUserId ID of friend's user account, or null
 * @property tag friend's social network tag
 */
@Serializable
public data class SocialFriend(
    val avatar: String?,
    val name: String,
    val platform: SocialPlatform?,
    @SerialName("user_id") val socialNetworkUserId: String,
    @SerialName("xl_uid") val privonorUserId: String?,
    val tag: String?
)
