/*
 * Decoded call-signal poll reply: cursor is required, and an absent signals field decodes as an
 * empty list.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

@Serializable
data class PollCallSignalsResponse(
    val signals: List<IncomingCallSignalDto> = emptyList(),
    val cursor: String,
)
