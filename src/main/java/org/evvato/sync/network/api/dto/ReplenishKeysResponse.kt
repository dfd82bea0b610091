/*
 * Serializable reply that holds a single integer count, read from the JSON field added.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReplenishKeysResponse(
    val added: Int,
)
