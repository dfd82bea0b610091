package org.evvato.sync.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.evvato.sync.data.local.entity.MessageActionEntity

/**
 * Generic message-actions table. Call rows are joined with their messages
 * for the call lists (see [observeAllCalls], [observeCallsForContact]).
 */
@Dao
interface MessageActionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(action: MessageActionEntity)

    @Query("SELECT * FROM message_actions WHERE messageId = :messageId LIMIT 1")
    suspend fun get(messageId: String): MessageActionEntity?

    @Query("SELECT * FROM message_actions WHERE messageId = :messageId LIMIT 1")
    fun observe(messageId: String): Flow<MessageActionEntity?>

    // JOIN with messages so each call row comes with its message in one query.
    @Query(
        "SELECT m.*, a.actionType AS actionType, a.callStatus AS callStatus, " +
            "a.callDirection AS callDirection, a.callDurationSec AS callDurationSec " +
            "FROM messages m INNER JOIN message_actions a ON a.messageId = m.id " +
            "WHERE a.actionType = 'call' ORDER BY m.createdAt DESC LIMIT 200",
    )
    /**
     * Newest first and capped at 200 rows, so older calls never reach the list.
     */
    fun observeAllCalls(): Flow<List<MessageWithCallAction>>

    // Calls of one contact, filtered in SQL by the chatId suffix ":<contactId>".
    @Query(
        "SELECT m.*, a.actionType AS actionType, a.callStatus AS callStatus, " +
            "a.callDirection AS callDirection, a.callDurationSec AS callDurationSec " +
            "FROM messages m INNER JOIN message_actions a ON a.messageId = m.id " +
            "WHERE a.actionType = 'call' AND m.type = 'call' " +
            "AND m.chatId LIKE '%:' || :contactId " +
            "ORDER BY m.createdAt ASC LIMIT 200",
    )
    /**
     * The LIKE pattern is built from contactId, so a "%" or "_" inside the id acts as a wildcard.
     * Results run oldest first, unlike observeAllCalls.
     */
    fun observeCallsForContact(contactId: String): Flow<List<MessageWithCallAction>>

    /**
     * Counts only received calls whose status is missed or declined; outgoing unanswered calls are
     * not included.
     */
    @Query(
        "SELECT COUNT(*) FROM messages m INNER JOIN message_actions a ON a.messageId = m.id " +
            "WHERE a.actionType = 'call' AND a.callStatus IN ('missed','declined') AND m.direction = 'received'",
    )
    /**
     * Emits again whenever either joined table changes.
     */
    fun observeMissedCount(): Flow<Int>

    @Query("SELECT * FROM message_actions WHERE messageId IN (:messageIds)")
    fun observeForMessages(messageIds: List<String>): Flow<List<MessageActionEntity>>
}
