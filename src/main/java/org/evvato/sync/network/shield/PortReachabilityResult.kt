package org.evvato.sync.network.shield

import kotlinx.serialization.Serializable

/**
 * Ports the forensics run could connect to, and those it could not.
 */
@Serializable
data class PortReachabilityResult(
    val reachable: List<Int>,
    val blocked: List<Int>,
)
