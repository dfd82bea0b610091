package org.evvato.sync.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Сущность контакта с локальными метаданными.
 */
@Serializable
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey @ColumnInfo(name = "user_id") val userId: String,
    val nickname: String,
    val isOnline: Boolean = false,
    @ColumnInfo(name = "last_seen") val lastSeen: Long? = null,
    val alias: String? = null,
    @ColumnInfo(name = "avatar_uri") val avatarUri: String? = null,
    val publicKey: String? = null,
    @ColumnInfo(name = "is_shielded") val isShielded: Boolean = true,
    val compromised: Boolean = false,
    @ColumnInfo(name = "is_deleted") val deleted: Boolean = false,
    @ColumnInfo(name = "archived_locally") val archivedLocally: Boolean = false,
    @ColumnInfo(name = "my_inbox_queue_id") val myInboxQueueId: String? = null,
    @ColumnInfo(name = "peer_inbox_queue_id") val peerInboxQueueId: String? = null,
    @ColumnInfo(name = "queue_id_synced_at") val queueIdSyncedAt: Long? = null,
    @ColumnInfo(name = "conversation_id") val conversationId: String? = null,
    @ColumnInfo(name = "queue_id_sync_completed_at") val queueIdSyncCompletedAt: Long? = null,
    // ChatDao joins chats on contacts.id, so the row carries the user id under that name too.
    val id: String = userId
)
