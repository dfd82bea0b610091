/*
 * Holds one endpoint's attestation configuration as a serializable value; every property except
 * endpointId has a default.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization treats properties with defaults as optional, so input needs only
 * endpointId; witnessReason alone may be null.
 */
@Serializable
data class ConfigAttestEndpointDto(
    val endpointId: String,
    val witness: String = "",
    val witnessReason: String? = null,
    val rollup: String = "",
    val fields: List<ConfigAttestFieldDto> = emptyList(),
    val userCopy: String = "",
)
