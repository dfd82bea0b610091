/*
 * Serializable record pairing a host with its system-resolved IP and the list of IPs returned over
 * DoH.
 */
package org.evvato.sync.network.shield

import kotlinx.serialization.Serializable

@Serializable
data class DnsMismatch(
    val host: String,
    val system_ip: String,
    val doh_ips: List<String>,
)
