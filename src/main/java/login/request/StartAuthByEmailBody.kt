/*
 * Serializable body that starts authentication by email, with an optional link URL and a send-link
 * flag.
 */
package login.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privonor.lib_login.entity.request.StartAuthByEmailBody")
internal data class StartAuthByEmailBody(
    @SerialName("link_url") private val linkUrl: String?,
    private val email: String,
    @SerialName("send_link") private val sendLink: Boolean,
)
