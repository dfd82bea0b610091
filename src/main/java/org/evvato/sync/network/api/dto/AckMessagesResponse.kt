/*
 * Response body decoded with kotlinx.serialization, holding one integer count under the key
 * "deleted".
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class AckMessagesResponse(
    val deleted: Int,
)
