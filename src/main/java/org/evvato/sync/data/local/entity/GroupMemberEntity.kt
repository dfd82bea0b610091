/*
 * Describes a group member; the defaults give role "member", no avatar, no inbox queue and not
 * compromised.
 */
package org.evvato.sync.data.local.entity

data class GroupMemberEntity(
    val groupId: String,
    val userId: String,
    val nickname: String,
    val role: String = "member",
    val avatarUri: String? = null,
    val compromised: Boolean = false,
    val inboxQueueId: String? = null
)
