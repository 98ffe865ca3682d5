/*
 * Decodes one page of nickname search results: offset, total match count, users.
 */
package login.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SearchUsersByNicknameResponse(
    val offset: Int,
    @SerialName("total_count") val totalCount: Int,
    val users: List<UserFromSearch>
)
