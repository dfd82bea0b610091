/*
 * Serializable record of whether a reset was injected, plus middlebox and server TTL values.
 */
package org.evvato.sync.network.shield

import kotlinx.serialization.Serializable

@Serializable
data class TcpRstResult(
    val rst_injected: Boolean,
    val middlebox_ttl: Int?,
    val server_ttl_estimate: Int,
)
