/*
 * Decoded reply to drop creation, mapping snake_case JSON keys to box id, delete token and invite
 * policy.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateDropResponse(
    @SerialName("box_id")
    val boxId: String,
    @SerialName("delete_token")
    val deleteToken: String,
    @SerialName("invite_policy")
    val invitePolicy: String,
)
