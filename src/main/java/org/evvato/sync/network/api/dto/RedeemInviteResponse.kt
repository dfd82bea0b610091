/*
 * Reply to redeeming an invite: a success flag with the contact's id and nickname, none having
 * defaults.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RedeemInviteResponse(
    val success: Boolean,
    @SerialName("contact_id") val contactId: String,
    @SerialName("contact_nickname") val contactNickname: String,
)
