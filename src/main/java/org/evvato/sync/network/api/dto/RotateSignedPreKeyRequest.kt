/*
 * Defines the serializable request body for rotating a signed pre-key, mapping each camelCase
 * property to a snake_case JSON name.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RotateSignedPreKeyRequest(
    @SerialName("signed_pre_key") val signedPreKey: String,
    @SerialName("signed_pre_key_signature") val signedPreKeySignature: String,
    @SerialName("signed_pre_key_id") val signedPreKeyId: Int
)
