/*
 * Describes a group and its members, as decoded from a JSON reply.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any key other than myRole is missing; a missing myRole becomes "member".
 */
@Serializable
data class GroupInfoResponse(
    val id: String,
    val name: String,
    val createdBy: String,
    val createdAt: String,
    val myRole: String = "member",
    val members: List<GroupMemberDto>
)
