package org.evvato.sync.network.tunnel

import kotlinx.serialization.Serializable

/**
 * L1 block: the list of configured endpoints.
 */
@Serializable
data class Layer1Block(
    val endpoints: List<L1Endpoint> = emptyList(),
)
