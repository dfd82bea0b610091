/*
 * Serializable response that wraps the list of users a user search returns.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SearchUsersResponse(
    val users: List<UserSearchDto>
)
