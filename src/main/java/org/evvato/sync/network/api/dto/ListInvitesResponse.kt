package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The caller's invites; times are kept as unparsed JSON strings, as in GenerateInviteResponse.
 */
@Serializable
data class ListInvitesResponse(
    val invites: List<Item>,
) {
    @Serializable
    data class Item(
        val code: String,
        val status: String,
        @SerialName("created_at") val createdAt: String,
        @SerialName("expires_at") val expiresAt: String,
        @SerialName("used_at") val usedAt: String? = null,
    )
}
