package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

/**
 * Operator block of the configuration attestation status.
 */
@Serializable
public data class ConfigAttestOperatorDto(
    val indeterminateByReason: Map<String, Int> = emptyMap(),
    /** True once the baseline was loaded. */
    val baselineLoaded: Boolean = false,
)
