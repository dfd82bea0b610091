/*
 * Serializable wrapper whose single field is a list of pending group message records.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupPendingMessagesResponse(
    val messages: List<GroupPendingMessageDto>
)
