/*
 * Immutable per-contact chat state record; changes are made by building a new instance.
 */
package org.evvato.sync.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Every field except contactId defaults to zero or false.
 */
@Serializable
@Entity(tableName = "chats")
data class ChatEntity(
    @PrimaryKey val contactId: String,  // ID контакта
    val unreadCount: Int = 0,
    val ephemeralTtlMs: Long = 0,
    @ColumnInfo(name = "lastActivityAt") val lastActivity: Long = 0,
    val pinned: Boolean = false,
    @ColumnInfo(name = "isMuted") val muted: Boolean = false,
    val isArchived: Boolean = false
)
