/*
 * Serializable value bundling a username, credential, integer ttl and server URL list.
 */
package org.evvato.sync.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TurnCredentials(
    val username: String,
    val credential: String,
    val ttl: Int,
    val urls: List<String>
)
