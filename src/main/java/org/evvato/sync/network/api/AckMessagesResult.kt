/*
 * Serializable response that holds one integer count, in a field named deleted.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

@Serializable
data class AckMessagesResult(
    val deleted: Int,
)
