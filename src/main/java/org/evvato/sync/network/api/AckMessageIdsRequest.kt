/*
 * Serializable request body that carries the list of message ids to acknowledge.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

@Serializable
data class AckMessageIdsRequest(
    val ids: List<String>,
)
