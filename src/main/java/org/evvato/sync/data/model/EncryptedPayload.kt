/*
 * Serializable encrypted message: type code, string body, optional sender registration id.
 */
package org.evvato.sync.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedPayload(
    val type: Int,
    val body: String,
    val senderRegistrationId: Int? = null
)
