/*
 * Request body carrying a box id under snake_case keys, with invite policy defaulting to
 * "creator_only".
 */
package org.evvato.sync.network.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateDropRequest(
    @SerialName("box_id") val boxId: String,
    @SerialName("invite_policy") val invitePolicy: String = "creator_only"
)
