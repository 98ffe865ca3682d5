/*
 * Serializable response carrying the code string created for linking accounts.
 */
package login.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level SerialName sets the type name used in polymorphic serialization.
 */
@Serializable
@SerialName("com.privonor.lib_login.entity.response.CreateCodeForAccountsLinkingResponse")
data class CreateCodeForAccountsLinkingResponse(val code: String)
