/*
 * Holds Room's queries for the chats table, whose rows are addressed by contactId. Reads either
 * come as Flows that emit again whenever a table they query changes, or as one-shot suspend calls.
 * Writes update single columns in place. The preview queries read the last-message fields from
 * messages at query time, so writers here only need to maintain lastActivityAt, unreadCount and
 * the flags.
 */
package org.evvato.sync.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.evvato.sync.data.local.entity.ChatEntity

@Dao
interface ChatDao {
    // Raw observer — every chat row, no filtering.
    @Query("SELECT * FROM chats ORDER BY lastActivityAt DESC")
    fun observeAll(): Flow<List<ChatEntity>>
    /**
     * Unlike the preview queries, this also returns archived chats and chats with no matching
     * contact row.
     */
    @Query("SELECT * FROM chats ORDER BY lastActivityAt DESC")
    suspend fun getAll(): List<ChatEntity>
    // Joined observer — one round-trip hydrates every chat row
    // with its latest 1:1 message (group messages excluded).
    // Only chats whose contactId matches a contact row are included.
    @Query(
        """
        SELECT chats.*, messages.id AS lastMessageId, messages.body AS lastMessageBody, messages.direction AS lastMessageDirection
        FROM chats
        INNER JOIN contacts ON chats.contactId = contacts.id
        LEFT JOIN messages ON messages.id = (
            SELECT id FROM messages
            WHERE messages.contactId = chats.contactId
              AND messages.groupId IS NULL
              AND messages.isDeleted = 0
            ORDER BY messages.timestamp DESC LIMIT 1
        )
        WHERE chats.isArchived = 0
        ORDER BY chats.lastActivityAt DESC
        """
    )
    /**
     * Room emits again on any write to chats, contacts or messages. A chat with no eligible
     * message keeps its row, with null lastMessage columns. If two messages share the latest
     * timestamp, SQLite decides which one is picked.
     */
    fun observeAllWithPreview(): Flow<List<ChatWithPreview>>
    @Query(
        """
        SELECT chats.*, messages.id AS lastMessageId, messages.body AS lastMessageBody, messages.direction AS lastMessageDirection
        FROM chats
        INNER JOIN contacts ON chats.contactId = contacts.id
        LEFT JOIN messages ON messages.id = (
            SELECT id FROM messages
            WHERE messages.contactId = chats.contactId
              AND messages.groupId IS NULL
              AND messages.isDeleted = 0
            ORDER BY messages.timestamp DESC LIMIT 1
        )
        WHERE chats.isArchived = 1
        ORDER BY chats.lastActivityAt DESC
        """
    )
    /**
     * This matches observeAllWithPreview except that it selects archived chats, so the two SQL
     * bodies must be kept in step.
     */
    fun observeArchivedWithPreview(): Flow<List<ChatWithPreview>>
    // Bumps the chat's last-activity timestamp; preview fields are
    // read from `messages` at query time.
    @Query("UPDATE chats SET lastActivityAt = :timestamp WHERE contactId = :contactId")
    suspend fun updateLastActivity(contactId: String, timestamp: Long)
    /**
     * This leaves lastActivityAt alone, so clearing unread does not reorder the list.
     */
    @Query("UPDATE chats SET unreadCount = 0 WHERE contactId = :contactId")
    suspend fun clearUnread(contactId: String)
    @Query("SELECT * FROM chats WHERE contactId = :contactId")
    suspend fun getByContactId(contactId: String): ChatEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(chat: ChatEntity)
    /**
     * Only the chat row is removed; its messages stay in the messages table. If no row matches,
     * nothing happens.
     */
    @Query("DELETE FROM chats WHERE contactId = :contactId")
    suspend fun delete(contactId: String)
    @Query("UPDATE chats SET isMuted = :muted WHERE contactId = :contactId")
    suspend fun setMuted(contactId: String, muted: Boolean)
    /**
     * Counting in SQL means concurrent calls don't lose updates: two calls on a row at 3 leave it
     * at 5. The call also sets lastActivityAt, which can move the chat up the list. It never
     * creates a missing row.
     */
    @Query("UPDATE chats SET unreadCount = unreadCount + 1, lastActivityAt = :timestamp WHERE contactId = :contactId")
    suspend fun incrementUnread(contactId: String, timestamp: Long)
    // The flag the preview queries split the main list and the archived folder on.
    @Query("UPDATE chats SET isArchived = :archived WHERE contactId = :contactId")
    suspend fun setArchived(contactId: String, archived: Boolean)
    @Query("UPDATE chats SET ephemeralTtlMs = :ttlMs WHERE contactId = :contactId")
    suspend fun setEphemeralTtl(contactId: String, ttlMs: Long)
    // Bulk delete.
    @Query("DELETE FROM chats WHERE contactId IN (:ids)")
    suspend fun deleteByIds(ids: Set<String>)
    /**
     * This clears every chat row, archived ones included, and leaves contacts and messages
     * untouched.
     */
    @Query("DELETE FROM chats")
    suspend fun deleteAll()
    // Reactive unread count for a single chat.
    @Query("SELECT unreadCount FROM chats WHERE contactId = :contactId")
    fun observeUnreadCount(contactId: String): Flow<Int?>
}
