package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

/**
 * The property names are the JSON keys.
 */
@Serializable
data class UserProfileResponse(
    val nickname: String,
    val is_deleted: Boolean = false,
    val has_avatar: Boolean = false,
)
