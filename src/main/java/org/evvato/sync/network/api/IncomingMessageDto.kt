/*
 * Decodes one incoming message; the JSON key "from" fills senderId, and a missing payload,
 * oversize or size takes its default.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IncomingMessageDto(
    val id: String,
    @SerialName("from")
    val senderId: String,
    val payload: String? = null,
    val timestamp: Long,
    val oversize: Boolean = false,
    val size: Long = 0L
)
