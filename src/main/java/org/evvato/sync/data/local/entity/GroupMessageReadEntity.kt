/*
 * Records that one user read one group message at a given time.
 */
package org.evvato.sync.data.local.entity

import androidx.room.Entity

@Entity(tableName = "group_message_reads", primaryKeys = ["messageId", "userId"])
data class GroupMessageReadEntity(
    val messageId: String,
    val userId: String,
    val readAt: Long,
) {
    /**
     * Includes readAt, so the same user's reads of one message at different times are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GroupMessageReadEntity) return false
        return messageId == other.messageId && userId == other.userId && readAt == other.readAt
    }

    override fun hashCode(): Int {
        var result = messageId.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + readAt.hashCode()
        return result
    }
}
