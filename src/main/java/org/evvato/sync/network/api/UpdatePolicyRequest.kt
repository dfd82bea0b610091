/*
 * Request body with one invite policy string, serialized with kotlinx.serialization.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The property invitePolicy is written under the JSON key invite_policy.
 */
@Serializable
data class UpdatePolicyRequest(
    @SerialName("invite_policy") val invitePolicy: String,
)
