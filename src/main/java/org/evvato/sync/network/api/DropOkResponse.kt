/*
 * Decoded acknowledgement body that carries only the ok flag.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

@Serializable
data class DropOkResponse(
    val ok: Boolean,
)
