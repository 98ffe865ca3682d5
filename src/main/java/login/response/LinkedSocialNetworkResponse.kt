/*
 * Describes a linked social account decoded from JSON, mapping snake_case keys and reading
 * provider through SocialPlatform's serializer.
 */
package login.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import login.social.SocialPlatform

/**
 * socialId is the only non-null field, so a null or absent social_id fails decoding.
 */
@Serializable
@SerialName("com.privonor.lib_login.entity.response.LinkedSocialNetworkResponse")
data class LinkedSocialNetworkResponse(

    @SerialName("full_name")
    val fullName: String?,

    @SerialName("nickname")
    val nickname: String?,

    @SerialName("picture")
    val picture: String?,

    @SerialName("provider")
    @Serializable(SocialPlatform.SocialPlatformSerializer::class)
    val socialNetwork: SocialPlatform?,

    @SerialName("social_id")
    val socialId: String
)
