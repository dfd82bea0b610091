/*
 * Serializable tunnel settings: a version number and up to four optional layer blocks.
 */
package org.evvato.sync.network.tunnel

import kotlinx.serialization.Serializable

/**
 * Defaults let input omit any field: version becomes 3 and each block null.
 */
@Serializable
data class TunnelConfig(
    val version: Int = 3,
    val layer1: Layer1Block? = null,
    val layer2: Layer2Block? = null,
    val layer3: Layer3Block? = null,
    val layer4: Layer4Block? = null
)
