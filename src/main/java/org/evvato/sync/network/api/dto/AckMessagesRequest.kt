/*
 * Request body whose messageIds list is written and read under the key "message_ids", not the
 * property name.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AckMessagesRequest(
    @SerialName("message_ids") val messageIds: List<Long>,
)
