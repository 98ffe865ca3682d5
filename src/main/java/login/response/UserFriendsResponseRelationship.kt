/*
 * Serializable friend relationship that pairs a user with incoming and outgoing statuses, plus an
 * optional presence and update value.
 */
package login.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privonor.lib_login.entity.response.UserFriendsResponseRelationship")
data class UserFriendsResponseRelationship(
    val presence: Presence?,
    @SerialName("status_incoming") val statusIncoming: RelationshipStatus,
    @SerialName("status_outgoing") val statusOutgoing: RelationshipStatus,
    val updated: Double?,
    val user: UserFriendsResponseUser
)
