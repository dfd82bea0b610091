package org.evvato.sync.network.tunnel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * L1 TCP WebSocket through Cloudflare CDN.
 */
@Serializable
data class L1TcpWssCf(
    @SerialName("wss_host")
    val wssHost: String,
    val port: Int = 443,
    @SerialName("ws_path")
    val wsPath: String
)
