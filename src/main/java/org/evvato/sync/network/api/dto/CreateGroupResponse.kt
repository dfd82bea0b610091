/*
 * Serializable record of a group with its creator, its creation time as text, and its members.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupResponse(
    val id: String,
    val name: String,
    val createdBy: String,
    val createdAt: String,
    val members: List<GroupMemberDto>
)
