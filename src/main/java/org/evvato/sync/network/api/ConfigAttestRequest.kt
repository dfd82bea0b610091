/*
 * Serializable request body pairing version and fpVersion with a list of endpoint entries.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

@Serializable
data class ConfigAttestRequest(
    val version: Int,
    val fpVersion: Int,
    val endpoints: List<ConfigAttestRequestEndpoint>,
)
