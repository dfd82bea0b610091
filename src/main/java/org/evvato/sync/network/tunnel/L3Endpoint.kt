package org.evvato.sync.network.tunnel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * L3 endpoint record: a fake-TLS endpoint with a spoofed SNI.
 */
@Serializable
data class L3Endpoint(
    val id: String,
    val host: String,
    val port: Int,
    @SerialName("spoofed_sni") val spoofedSni: String,
    val secret: String,
)
