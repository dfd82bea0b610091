package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing one_time_pre_key or replenish_needed in the JSON decodes to null; the three key fields
 * and the two ids have no default, so decoding fails without them.
 */
@Serializable
data class KeyBundleResponse(
    @SerialName("identity_key") val identityKey: String,
    @SerialName("signed_pre_key") val signedPreKey: String,
    @SerialName("signed_pre_key_signature") val signedPreKeySignature: String,
    @SerialName("signed_pre_key_id") val signedPreKeyId: Int,
    @SerialName("registration_id") val registrationId: Int,
    @SerialName("one_time_pre_key") val oneTimePreKey: OneTimePreKeyDto? = null,
    @SerialName("replenish_needed") val replenishNeeded: Boolean? = null,
)
