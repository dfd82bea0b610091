package org.evvato.sync.data.local.dao

import androidx.room.ColumnInfo
import androidx.room.Relation
import org.evvato.sync.data.local.entity.ContactEntity
import org.evvato.sync.data.local.entity.MessageEntity

/**
 * Chat list row: the chat's columns and the last message's id and body from ChatDao's preview
 * queries, with the contact and message rows they name. The contact and last-message fields are
 * nullable, so a row can exist without a matching contact or without any message yet.
 */
data class ChatWithPreview(
    val contactId : String,
    val unreadCount : Int,
    @ColumnInfo(name = "lastActivityAt") val lastActivity : Long,
    val pinned : Boolean,
    @ColumnInfo(name = "isMuted") val muted : Boolean,

    @Relation(parentColumn = "contactId", entityColumn = "id")
    val contact : ContactEntity?,

    val lastMessageId : String?,
    @ColumnInfo(name = "lastMessageBody") val lastMsgText : String?,
    @Relation(parentColumn = "lastMessageId", entityColumn = "id")
    val lastMessage : MessageEntity?
)
