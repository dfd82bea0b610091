/*
 * Serializable TURN credentials response whose JSON keys match its property names exactly, since
 * none are renamed.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class TurnCredentialsResponse(
    val username: String,
    val credential: String,
    val ttl: Int,
    val urls: List<String>
)
