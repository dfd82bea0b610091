/*
 * Request body for kotlinx.serialization with a single "ids" field holding a list of Long values.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class AckGroupMessagesRequest(
    val ids: List<Long>,
)
