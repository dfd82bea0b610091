/*
 * Decoded poll reply: messages default empty, more defaults false, cursor required.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

@Serializable
data class PollMessagesResponse(
    val messages: List<IncomingMessageDto> = emptyList(),
    val cursor: String,
    val more: Boolean = false,
)
