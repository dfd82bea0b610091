/*
 * Request body carrying an invite code, plus an optional inbox queue id that defaults to null.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RedeemInviteRequest(
    val code: String,
    @SerialName("inbox_queue_id") val inboxQueueId: String? = null,
)
