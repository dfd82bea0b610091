/*
 * Describes one group member; every field except userId and nickname has a default, such as role
 * MEMBER.
 */
package org.evvato.sync.data.model

data class GroupMember(
    val userId: String,
    val nickname: String,
    val role: GroupRole = GroupRole.MEMBER,
    val isOnline: Boolean = false,
    val avatarUri: String? = null,
    val compromised: Boolean = false,
    val lastSeen: Long? = null
)
