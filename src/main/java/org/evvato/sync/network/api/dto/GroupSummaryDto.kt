/*
 * Serializable group summary; memberCount and members fall back to zero and an empty list when
 * absent from decoded input.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupSummaryDto(
    val id: String,
    val name: String,
    val createdBy: String,
    val createdAt: String,
    val memberCount: Int = 0,
    val members: List<GroupMemberDto> = emptyList(),
)
