/*
 * Serializable endpoint entry; configGen defaults to null, so decoding accepts input that omits
 * it.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

@Serializable
data class ConfigAttestRequestEndpoint(
    val id: String,
    val fields: Map<String, String>,
    val configGen: String? = null,
)
