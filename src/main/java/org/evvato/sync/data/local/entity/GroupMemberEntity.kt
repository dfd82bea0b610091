/*
 * Describes a group member; the defaults give role "member", no avatar, no inbox queue and not
 * compromised.
 */
package org.evvato.sync.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import kotlinx.serialization.Serializable

@Serializable
@Entity(tableName = "group_members", primaryKeys = ["groupId", "userId"])
data class GroupMemberEntity(
    val groupId: String,
    val userId: String,
    val nickname: String,
    val role: String = "member",
    val avatarUri: String? = null,
    val compromised: Boolean = false,
    @ColumnInfo(name = "my_inbox_queue_id") val inboxQueueId: String? = null,
    val joinedAt: Long = System.currentTimeMillis()
)
