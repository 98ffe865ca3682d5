/*
 * Maps the JSON strings "online" and "offline" to two presence states.
 */
package login.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class Presence {
    @SerialName("online")
    ONLINE,
    @SerialName("offline")
    OFFLINE
}
