/*
 * Decoded acknowledgement body that carries only the ok flag.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(
    val ok: Boolean,
)
