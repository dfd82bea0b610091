/*
 * Serializable enum saying whether a message targets a contact or a group.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MessageTargetType {
    @SerialName("CONTACT") CONTACT,
    @SerialName("GROUP") GROUP
}
