/*
 * Describes a serializable request body that sets attributes and removes keys by name.
 */
package login.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import s3.Attribute

/**
 * publisherProjectId is nullable, unlike both lists.
 */
@Serializable
@SerialName("com.privonor.lib_login.entity.request.UpdateAttributesBody")
data class UpdateAttributesBody(
    val attributes: List<Attribute>,
    @SerialName("publisher_project_id")
    val publisherProjectId: Int?,
    @SerialName("removing_keys")
    val removingKeys: List<String>
)
