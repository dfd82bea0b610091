/*
 * Serializable request body carrying a typed call signal, its string data and recipient; is_video
 * defaults to null.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

@Serializable
data class SendCallSignalRequest(
    val to: String,
    val signal_type: CallSignalType,
    val data: String,
    val is_video: Boolean? = null,
)
