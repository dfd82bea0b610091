/*
 * Decodes an attest response whose fields all have defaults, so absent keys become false, empty or
 * null.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

@Serializable
data class ConfigAttestResponse(
    val ok: Boolean = false,
    val isHealthSignal: Boolean = false,
    val endpoints: List<ConfigAttestEndpointDto> = emptyList(),
    val operator: ConfigAttestOperatorDto? = null
)
