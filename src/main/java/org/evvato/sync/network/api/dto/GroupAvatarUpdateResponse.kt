/*
 * Decodes the reply to a group avatar update, reading updatedAt from the updated_at key; any
 * missing key keeps its default.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupAvatarUpdateResponse(
    val ok: Boolean = true,
    @SerialName("updated_at") val updatedAt: String? = null
)
