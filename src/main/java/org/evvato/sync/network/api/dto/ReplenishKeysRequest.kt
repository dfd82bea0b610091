/*
 * Serializable body that puts its PreKeyDto list under the JSON key pre_keys, not preKeys.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReplenishKeysRequest(
    @SerialName("pre_keys") val preKeys: List<PreKeyDto>,
)
