/*
 * Holds a decoded registration reply with the user's id and auth token.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent inviter fields decode as null.
 */
@Serializable
data class RegisterResponse(
    @SerialName("user_id") val userId: String,
    @SerialName("auth_token") val authToken: String,
    @SerialName("inviter_id") val inviterId: String? = null,
    @SerialName("inviter_nickname") val inviterNickname: String? = null,
)
