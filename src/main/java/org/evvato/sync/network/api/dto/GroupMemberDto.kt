/*
 * Holds one group member; a missing role decodes as "member", a missing joinedAt as null.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupMemberDto(
    val userId: String,
    val nickname: String,
    val role: String = "member",
    val joinedAt: String? = null,
)
