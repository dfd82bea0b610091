/*
 * Room row for one chat message, keyed by id; attachment, reply and reactions are stored as JSON
 * strings.
 */
package org.evvato.sync.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Unless given, ttlMs is 0, expiresAt, editedAt and serverSeq are null, and the burn flags are
 * false.
 */
@Serializable
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    val chatId: String,
    val fromUser: String,
    val toUser: String,
    val text: String,
    val timestamp: Long,
    val status: String,
    val attachmentJson: String? = null,
    val ttlMs: Long = 0,
    val expiresAt: Long? = null,
    val burnOnRead: Boolean = false,
    val burned: Boolean = false,

    val replyToJson: String? = null,
    val isForwarded: Boolean = false,
    val isRich: Boolean = false,
    val editedAt: Long? = null,
    val reactionsJson: String? = null,
    val serverSeq: Long? = null,
    // Columns the DAO queries name besides the ones above: a 1:1 chat is keyed by the peer's id,
    // so a row whose sender is the chat's id was received.
    val createdAt: Long = timestamp,
    val direction: String = if (fromUser == chatId) "received" else "sent",
    val type: String = "text",
    val readAtMs: Long = 0,
    val disappearingTimerMs: Long = 0,
    val contactId: String = chatId,
    val groupId: String? = null,
    val isDeleted: Boolean = false,
    val body: String = text
)
