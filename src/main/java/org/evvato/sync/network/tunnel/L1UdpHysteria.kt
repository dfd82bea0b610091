package org.evvato.sync.network.tunnel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * L1 层 Payload：UDP / Hysteria2
 */
@Serializable
data class L1UdpHysteria(
    val port: Int,
    val auth: String,
    val obfs: String = "salamander",
    @SerialName("obfs_password") val obfsPassword: String = "",
)
