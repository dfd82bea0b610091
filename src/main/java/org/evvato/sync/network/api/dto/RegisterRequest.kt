package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ============================================================================
// REQUESTS
// ============================================================================

@Serializable
data class RegisterRequest(
    val code: String? = null,
    val nickname: String,
    @SerialName("identity_key")
    val identityKey: String,
    @SerialName("signed_pre_key")
    val signedPreKey: String,
    @SerialName("signed_pre_key_signature")
    val signedPreKeySignature: String,
    @SerialName("signed_pre_key_id")
    val signedPreKeyId: Int,
    @SerialName("pre_keys")
    val preKeys: List<PreKeyDto>,
    @SerialName("registration_id")
    val registrationId: Int,
    @SerialName("fcm_token")
    val fcmToken: String? = null
)
