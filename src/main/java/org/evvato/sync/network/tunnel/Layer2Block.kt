package org.evvato.sync.network.tunnel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * L2 block: the Cloudflare WebSocket relay.
 */
@Serializable
data class Layer2Block(
    @SerialName("ws_url") val wsUrl: String,
    @SerialName("auth_token") val authToken: String,
)
