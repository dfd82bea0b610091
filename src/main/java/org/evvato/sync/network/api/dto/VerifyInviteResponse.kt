/*
 * Decodes the reply to an invite check, where only valid must be present.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing status, expires_at or backup keys decode as null.
 */
@Serializable
data class VerifyInviteResponse(
    val valid: Boolean,
    val status: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    val backup: String? = null
)
