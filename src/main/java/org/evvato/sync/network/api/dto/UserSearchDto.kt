package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

/**
 * One hit of the user search (never called in the app; the server's shape is unknown).
 */
@Serializable
data class UserSearchDto(
    val id: String,
    val nickname: String,
)
