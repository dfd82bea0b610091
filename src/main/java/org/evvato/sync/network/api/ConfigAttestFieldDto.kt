/*
 * Serializable record of one field's configuration attestation status.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

/**
 * Only field and status are required; the rest default to null.
 */
@Serializable
public data class ConfigAttestFieldDto(
    val field: String,
    val status: String,
    val driftKind: String? = null,
    val reason: String? = null,
    val ageMs: Long? = null,
)
