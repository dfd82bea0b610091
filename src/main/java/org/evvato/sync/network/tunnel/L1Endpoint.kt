package org.evvato.sync.network.tunnel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * L1 endpoint record for transport tunneling.
 *
 * Optional transports:
 * - TCP/XHTTP
 * - TCP/WSS+CF: WebSocket through Cloudflare CDN
 * - UDP/Hysteria2
 */
@Serializable
data class L1Endpoint(
    val id: String,
    val host: String,
    @SerialName("donor_sni")
    val donorSni: String,
    @SerialName("tcp_xhttp")
    val tcp: L1TcpXhttp? = null,
    @SerialName("tcp_wss_cf")
    val wss: L1TcpWssCf? = null,
    @SerialName("udp_hysteria2")
    val udp: L1UdpHysteria? = null,
    @SerialName("config_gen")
    val configGen: String? = null
)
