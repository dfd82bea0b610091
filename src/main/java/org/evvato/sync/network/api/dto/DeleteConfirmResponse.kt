/*
 * Serializable pair of a token and its expiry time, both kept as plain strings.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeleteConfirmResponse(
    val token: String,
    val expires_at: String
)
