/*
 * Serializable acknowledgement carrying a server message id, a sequence string and a timestamp.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

@Serializable
data class MessageAck(
    val server_msg_id: String,
    val seq: String,
    val timestamp: Long
)
