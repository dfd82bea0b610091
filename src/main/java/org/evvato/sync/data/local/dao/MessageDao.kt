/*
 * Room DAO for the messages table: inserts, per-chat reads and Flows, keyword search, status and
 * attachment updates, and deletes. Several status updates check the current status in their WHERE
 * clause. For example, a success that arrives after a row was already moved to Failed changes
 * nothing. Inserts ignore conflicts, so inserting an existing id again never overwrites it. Any
 * later change to a stored message has to go through one of the UPDATE queries.
 */
package org.evvato.sync.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.evvato.sync.data.local.entity.MessageEntity

@Dao
interface MessageDao {
    // --- 消息插入 / 最新快照 ---

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsert(message: MessageEntity)

    /**
     * Despite the name, IGNORE leaves a row whose key already exists untouched. The single-row
     * upsert above behaves the same way.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsertAll(messages: List<MessageEntity>)

    @Query("SELECT * FROM messages ORDER BY createdAt DESC")
    suspend fun getAll(): List<MessageEntity>

    /**
     * Returns the newest row of the chat by createdAt, or null when the chat is empty.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY createdAt DESC LIMIT 1")
    suspend fun getLatest(chatId: String): MessageEntity?

    // --- 会话详情 Flow / 搜索 ---

    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY createdAt ASC")
    fun observeByChatId(chatId: String): Flow<List<MessageEntity>>

    /**
     * Emits null while the chat has no messages, and emits again after any write to the messages
     * table.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY createdAt DESC LIMIT 1")
    fun observeLatest(chatId: String): Flow<MessageEntity?>

    /**
     * The query text is placed inside a LIKE pattern as given, so % and _ in it act as wildcards.
     * SQLite's LIKE also ignores ASCII case. Only the 50 newest hits are returned.
     */
    @Query(
        "SELECT * FROM messages WHERE chatId = :chatId AND (text LIKE '%' || :query || '%') ORDER BY createdAt DESC LIMIT 50",
    )
    suspend fun search(chatId: String, query: String): List<MessageEntity>

    // --- 状态与附件变更 ---

    @Query("UPDATE messages SET status = :status WHERE id = :id")
    suspend fun updateStatus(
        id: String,
        status: String,
    )

    // CAS 阻断永久 Failed 被晚到的 ack 拉回 Sent：仅 recover-to-Sending 抢占者能成功（行数=1）。
    @Query("UPDATE messages SET status = 'Sending' WHERE id = :id AND status = 'Failed'")
    suspend fun markSendingIfFailed(id: String): Int

    // 上传成功 → Sent（不触碰 serverSeq）。
    @Query("UPDATE messages SET status = 'Sent' WHERE id = :id AND status = 'Sending'")
    suspend fun markSentIfSending(id: String)

    /**
     * Only a row that is still Sending is failed, so a row that was already moved to Sent keeps
     * its status.
     */
    @Query("UPDATE messages SET status = 'Failed' WHERE id = :id AND status = 'Sending'")
    suspend fun markFailedIfSending(id: String)

    // 把 createdAt 早于 cutoff 的 Sending 行直接置为 Failed。
    @Query("UPDATE messages SET status = 'Failed' WHERE status = 'Sending' AND createdAt < :olderThanMs")
    suspend fun markStaleSendingAsFailed(olderThanMs: Long): Int

    /**
     * Unconditional: overwrites whatever status the row had.
     */
    @Query("UPDATE messages SET status = 'Burned' WHERE id = :id")
    suspend fun markBurned(id: String)

    /**
     * Sets only the sequence and leaves status unchanged. updateSentAck writes both in one
     * statement.
     */
    @Query("UPDATE messages SET serverSeq = :seq WHERE id = :id")
    suspend fun updateServerSeq(
        id: String,
        seq: Long,
    )

    /**
     * Status and serverSeq are written together in one statement, with no check on the current
     * status.
     */
    @Query("UPDATE messages SET status = :status, serverSeq = :seq WHERE id = :id")
    suspend fun updateSentAck(
        id: String,
        status: String,
        seq: Long,
    )

    // Status transition keyed by serverSeq instead of chatId.
    // Returns affected row count.
    @Query("UPDATE messages SET status = :status WHERE serverSeq = :serverSeq AND serverSeq > 0")
    suspend fun updateStatusByServerSeq(
        serverSeq: Long,
        status: String,
    ): Int

    /**
     * Read receipt up to a sequence number. Sent rows of the chat that are Delivered or Sent, with
     * 0 < serverSeq <= lastReadSeq, take the given status. For example, lastReadSeq 12 marks seqs
     * 5 and 12 but not 13, and skips rows still at seq 0. The contactId parameter is compared with
     * chatId. Returns the number of rows changed.
     */
    @Query("UPDATE messages SET status = :status WHERE chatId = :contactId AND direction = 'sent' AND status IN ('Delivered', 'Sent') AND serverSeq <= :lastReadSeq AND serverSeq > 0")
    suspend fun markOutgoingReadUpTo(
        contactId: String,
        lastReadSeq: Long,
        status: String,
    ): Int

    /**
     * editedAt is stored as passed in; status and serverSeq are not touched.
     */
    @Query("UPDATE messages SET text = :text, editedAt = :editedAt WHERE id = :id")
    suspend fun updateText(
        id: String,
        text: String,
        editedAt: Long,
    )

    @Query("UPDATE messages SET attachmentJson = :json WHERE id = :id")
    suspend fun updateAttachmentJson(
        id: String,
        json: String,
    )

    /**
     * A null json clears the reactions column.
     */
    @Query("UPDATE messages SET reactionsJson = :json WHERE id = :id")
    suspend fun updateReactions(
        id: String,
        json: String?,
    )

    @Query("SELECT * FROM messages WHERE status = 'Failed'")
    suspend fun getFailedMessages(): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): MessageEntity?

    // --- 删除 ---

    @Query("DELETE FROM messages WHERE chatId = :chatId")
    suspend fun deleteByChatId(chatId: String)

    /**
     * An empty set matches no rows.
     */
    @Query("DELETE FROM messages WHERE chatId IN (:chatIds)")
    suspend fun deleteByChatIds(chatIds: Set<String>)

    @Query("DELETE FROM messages")
    suspend fun deleteAll()

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Returns the number of rows deleted; the same holds for the voice and type variants below.
     */
    @Query("DELETE FROM messages WHERE type = 'document'")
    suspend fun deleteDocumentMessages(): Int

    @Query("DELETE FROM messages WHERE type = 'voice'")
    suspend fun deleteVoiceMessages(): Int

    // Image rows are matched by their text prefix.
    @Query(
        "DELETE FROM messages WHERE "
            + "text LIKE '[__SIGNAL:attButton]%' OR "
            + "text LIKE 'image|%' OR text LIKE 'image|%|%'",
    )
    /**
     * Matches on text alone, whatever the row's type, and returns the number of rows deleted.
     */
    suspend fun deleteImageMessages(): Int

    @Query("DELETE FROM messages WHERE type = :type")
    suspend fun deleteByType(type: String): Int

    /**
     * There are two expiry cases. A row with an absolute expiresAt is deleted once that time is
     * past. A read row with expiresAt 0 is deleted once readAtMs plus the timer has passed; the
     * timer is counted in seconds and scaled by 1000. For example, a row read at 1000000 with a 30
     * s timer is deleted when now exceeds 1030000. Rows with both columns at 0 are kept.
     */
    @Query(
        """DELETE FROM messages WHERE
        (expiresAt > 0 AND expiresAt < :now)
        OR
        (readAtMs > 0 AND expiresAt = 0 AND readAtMs < :now - (disappearingTimerMs * 1000))
    """,
    )
    suspend fun deleteExpired(now: Long = System.currentTimeMillis()): Int

    /**
     * Returns one entry per row that has an attachment, with no deduplication.
     */
    @Query("SELECT attachmentJson FROM messages WHERE attachmentJson IS NOT NULL")
    suspend fun getAllAttachmentJsons(): List<String>

    // Global keyword search across all chats. Call, disappear and
    // system-signal rows are excluded so search hits human messages only.
    @Query(
        "SELECT * FROM messages " +
            "WHERE text LIKE '%' || :query || '%' " +
            "AND type != 'call' " +
            "AND type NOT LIKE 'disappear%' " +
            "AND NOT (type = 'system' AND text LIKE '[__SIGNAL:%]%') " +
            "ORDER BY createdAt DESC LIMIT :limit",
    )
    /**
     * limit goes straight into LIMIT; SQLite treats a negative value as no limit.
     */
    suspend fun globalSearch(
        query: String,
        limit: Int = 50,
    ): List<MessageEntity>

    // Timestamp of the latest received message in a chat.
    @Query(
        "SELECT createdAt FROM messages WHERE chatId = :contactId AND direction = 'received' " +
            "ORDER BY createdAt DESC LIMIT 1",
    )
    /**
     * Null when the chat has no received message. The contactId parameter is compared with chatId.
     */
    suspend fun latestIncomingTimestamp(contactId: String): Long?
}
