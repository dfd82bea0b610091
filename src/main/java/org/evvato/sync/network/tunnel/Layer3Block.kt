package org.evvato.sync.network.tunnel

import kotlinx.serialization.Serializable

/**
 * L3 block: the list of configured endpoints.
 */
@Serializable
data class Layer3Block(
    val endpoints: List<L3Endpoint> = emptyList(),
)
