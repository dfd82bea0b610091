/*
 * Serializable record of three SNI success flags and a free-form classification string.
 */
package org.evvato.sync.network.shield

import kotlinx.serialization.Serializable

@Serializable
data class SniResult(
    val no_sni_ok: Boolean,
    val real_sni_ok: Boolean,
    val donor_sni_ok: Boolean,
    val classification: String,
)
