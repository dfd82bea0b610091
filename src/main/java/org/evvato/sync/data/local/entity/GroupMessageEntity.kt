/*
 * Carries one group chat message as stored locally: sender, text, delivery status, optional JSON
 * for attachment, reply and reactions, expiry and burn flags, and an optional server sequence
 * number. Its equals and hashCode are written out by hand over every field, in constructor order,
 * so two copies match only when all values agree.
 */
package org.evvato.sync.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(tableName = "group_messages")
data class GroupMessageEntity(
    @PrimaryKey val id: String,
    val groupId: String,
    @ColumnInfo(name = "senderId") val fromUser: String,
    val fromNickname: String,
    val text: String,
    val timestamp: Long,
    @ColumnInfo(name = "deliveryStatus") val status: String,
    val attachmentJson: String? = null,
    val ttlMs: Long = 0,
    val expiresAt: Long? = null,
    val burnOnRead: Boolean = false,
    val burned: Boolean = false,
    val replyToJson: String? = null,
    val isForwarded: Boolean = false,
    val isRich: Boolean = false,
    val reactionsJson: String? = null,
    @ColumnInfo(name = "seq") val serverSeq: Long? = null,
    val ttlSeconds: Long? = ttlMs / 1000,
    val voiceDurationMs: Long? = null,
    val groupSentSeq: Long? = null,
    val previousHash: String? = null,
) {
    /**
     * Returns early on the same instance; otherwise all twenty-one fields must match, and nullable
     * fields count as equal when both are null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GroupMessageEntity) return false
        return id == other.id && groupId == other.groupId && fromUser == other.fromUser &&
               fromNickname == other.fromNickname && text == other.text &&
               timestamp == other.timestamp && status == other.status &&
               attachmentJson == other.attachmentJson && ttlMs == other.ttlMs &&
               expiresAt == other.expiresAt && burnOnRead == other.burnOnRead &&
               burned == other.burned && replyToJson == other.replyToJson &&
               isForwarded == other.isForwarded && isRich == other.isRich &&
               reactionsJson == other.reactionsJson && serverSeq == other.serverSeq &&
               ttlSeconds == other.ttlSeconds && voiceDurationMs == other.voiceDurationMs &&
               groupSentSeq == other.groupSentSeq && previousHash == other.previousHash
    }

    override fun hashCode(): Int {
        // Folds the same fields as equals with the usual 31 multiplier, so equal messages always
        // hash alike; each null field adds 0.
        var result = id.hashCode()
        result = 31 * result + groupId.hashCode()
        result = 31 * result + fromUser.hashCode()
        result = 31 * result + fromNickname.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + (attachmentJson?.hashCode() ?: 0)
        result = 31 * result + ttlMs.hashCode()
        result = 31 * result + (expiresAt?.hashCode() ?: 0)
        result = 31 * result + burnOnRead.hashCode()
        result = 31 * result + burned.hashCode()
        result = 31 * result + (replyToJson?.hashCode() ?: 0)
        result = 31 * result + isForwarded.hashCode()
        result = 31 * result + isRich.hashCode()
        result = 31 * result + (reactionsJson?.hashCode() ?: 0)
        result = 31 * result + (serverSeq?.hashCode() ?: 0)
        result = 31 * result + (ttlSeconds?.hashCode() ?: 0)
        result = 31 * result + (voiceDurationMs?.hashCode() ?: 0)
        result = 31 * result + (groupSentSeq?.hashCode() ?: 0)
        result = 31 * result + (previousHash?.hashCode() ?: 0)
        return result
    }
}
