/*
 * Holds one pending group message whose JSON keys use snake_case names.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is missing.
 */
@Serializable
data class GroupPendingMessageDto(
    val id: Long,
    @SerialName("group_id") val groupId: String,
    @SerialName("from_user") val fromUser: String,
    @SerialName("encrypted_payload") val encryptedPayload: String,
    @SerialName("created_at") val createdAt: String,
)
