/*
 * Wraps LinksItem entries for social login, and an absent links key decodes to an empty list.
 */
package login.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privonor.lib_login.entity.response.LinksForSocialAuthResponse")
data class LinksForSocialAuthResponse(
    val links: List<LinksItem> = emptyList()
)
