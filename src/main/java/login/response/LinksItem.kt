/*
 * Pairs a social platform with its auth_url, decoded from JSON.
 */
package login.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import login.social.SocialPlatform

/**
 * A null provider still yields an entry with its URL.
 */
@Serializable
@SerialName("com.privonor.lib_login.entity.response.LinksItem")
data class LinksItem(
    @SerialName("auth_url")
    val authUrl: String,

    @Serializable(SocialPlatform.SocialPlatformSerializer::class)
    val provider: SocialPlatform?
)
