package org.evvato.sync.network.tunnel

import kotlinx.serialization.Serializable

/**
 * Serializable fingerprint of a tunnel config: a format version, one fingerprint
 * per endpoint, and an aggregate value over the whole set.
 */
@Serializable
data class TunnelConfigFingerprint(
    val version: Int = FP_VERSION,
    val endpoints: List<EndpointFingerprint>,
    val aggregate: String,
) {
    /**
     * One endpoint's fields, keyed by id; configGen stays null when not set.
     */
    @Serializable
    data class EndpointFingerprint(
        val id: String,
        val fields: Map<String, String>,
        val configGen: String? = null,
    )

    companion object {
        /**
         * Format version written into each fingerprint unless the caller sets another. Raise it
         * when fields change meaning, so older fingerprints stop matching.
         */
        const val FP_VERSION = 1
    }
}
