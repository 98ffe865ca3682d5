/*
 * Holds one picture string decoded from JSON; the field is required.
 */
package login.response

import kotlinx.serialization.Serializable

@Serializable
internal data class PictureResponse(val picture: String)
