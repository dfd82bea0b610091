/*
 * Decoded policy reply: JSON invite_policy fills invitePolicy, which is required; an absent ok
 * decodes as true.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PolicyResponse(
    @SerialName("invite_policy") val invitePolicy: String,
    val ok: Boolean = true
)
