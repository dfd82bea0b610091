/*
 * Serializable request body carrying a string payload, its recipient, target type and
 * client_msg_id.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val to: String,
    val payload: String,
    val client_msg_id: String,
    val target_type: MessageTargetType,
)
