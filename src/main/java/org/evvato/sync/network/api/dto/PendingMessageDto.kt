package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO ожидающего сообщения.
 *
 * encrypted_payload передаётся строкой.
 */
@Serializable
data class PendingMessageDto(
    val id: Long,
    @SerialName("from_user") val fromUser: String,
    @SerialName("encrypted_payload") val encryptedPayload: String,
    @SerialName("created_at") val createdAt: String,
)
