/*
 * Serializable request body: a user id plus an optional inbox queue id, encoded under a snake_case
 * key.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class AddGroupMemberRequest(
    val userId: String,
    @SerialName("inbox_queue_id") val inboxQueueId: String? = null,
)
