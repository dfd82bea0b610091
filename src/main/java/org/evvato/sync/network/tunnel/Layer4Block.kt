package org.evvato.sync.network.tunnel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * L4 block: the list of ICE servers.
 */
@Serializable
data class Layer4Block(
    @SerialName("ice_servers") val iceServers: List<String> = emptyList(),
)
