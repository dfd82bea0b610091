/*
 * Decoded drop entry: payload text plus its created_at timestamp string.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DropMessage(
    val payload: String,
    @SerialName("created_at")
    val createdAt: String,
)
