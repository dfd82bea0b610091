/*
 * Wraps an invite code in a serializable request body for invite verification.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class VerifyInviteRequest(val code: String)
