package org.evvato.sync.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.evvato.sync.data.local.entity.GroupMessageEntity

@Dao
interface GroupMessageDao {

    /**
     * Oldest first, across all groups.
     */
    @Query("SELECT * FROM group_messages ORDER BY timestamp ASC")
    suspend fun getAll(): List<GroupMessageEntity>

    @Query("SELECT * FROM group_messages WHERE id = :id")
    suspend fun getById(id: String): GroupMessageEntity?

    @Query("SELECT * FROM group_messages WHERE groupId = :groupId ORDER BY timestamp ASC")
    fun observeByGroupId(groupId: String): Flow<List<GroupMessageEntity>>

    /**
     * Only the rows that have an attachment.
     */
    @Query("SELECT attachmentJson FROM group_messages WHERE attachmentJson IS NOT NULL")
    suspend fun getAllAttachmentJsons(): List<String>

    /**
     * Emits null while the group has no messages.
     */
    @Query("SELECT * FROM group_messages WHERE groupId = :groupId ORDER BY timestamp DESC LIMIT 1")
    fun observeLatest(groupId: String): Flow<GroupMessageEntity?>

    @Query("SELECT * FROM group_messages WHERE groupId = :groupId ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLatest(groupId: String): GroupMessageEntity?

    /** The sender's latest chained message in the group, other than [exceptId]. */
    @Query("SELECT * FROM group_messages WHERE groupId = :groupId AND senderId = :senderId AND previousHash IS NOT NULL AND id != :exceptId ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLatestChained(groupId: String, senderId: String, exceptId: String): GroupMessageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(message: GroupMessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(messages: List<GroupMessageEntity>)

    @Query("DELETE FROM group_messages WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM group_messages WHERE groupId = :groupId")
    suspend fun deleteByGroupId(groupId: String)

    @Query("DELETE FROM group_messages")
    suspend fun deleteAll()

    // Borra los mensajes de varios grupos concretos.
    @Query("DELETE FROM group_messages WHERE groupId IN (:groupIds)")
    suspend fun deleteByGroupIds(groupIds: Set<String>)

    /**
     * This is a substring match on the JSON text, so it relies on the exact "type":"FILE" spelling
     * with no spaces.
     */
    @Query("DELETE FROM group_messages WHERE attachmentJson LIKE '%\"type\":\"FILE\"%'")
    suspend fun deleteDocumentMessages(): Int

    /** Rows whose attachment JSON names [type], the attachment's serial name ("document"). */
    @Query("DELETE FROM group_messages WHERE attachmentJson LIKE '%\"type\":\"' || :type || '\"%'")
    suspend fun deleteByAttachmentType(type: String): Int

    @Query("DELETE FROM group_messages WHERE attachmentJson LIKE '%\"type\":\"IMAGE\"%'")
    suspend fun deleteImageMessages(): Int

    @Query("DELETE FROM group_messages WHERE voiceDurationMs IS NOT NULL")
    suspend fun deleteVoiceMessages(): Int

    /**
     * ttlSeconds is in seconds and timestamp in milliseconds. For example, timestamp 10000 with
     * ttlSeconds 5 expires once now is at least 15000.
     */
    @Query("DELETE FROM group_messages WHERE ttlSeconds IS NOT NULL AND ttlSeconds > 0 AND (timestamp + ttlSeconds * 1000) <= :now")
    suspend fun deleteExpired(now: Long = System.currentTimeMillis()): Int

    // Marca el mensaje como quemado y vacía su contenido.
    @Query("UPDATE group_messages SET deliveryStatus = 'burned', text = '', attachmentJson = null WHERE id = :id")
    suspend fun markBurned(id: String)

    /**
     * Wildcards in the query such as % or _ are not escaped, so they act as patterns.
     */
    @Query("SELECT * FROM group_messages WHERE text LIKE '%' || :query || '%' ORDER BY timestamp DESC LIMIT :limit")
    suspend fun globalSearch(query: String, limit: Int = 50): List<GroupMessageEntity>

    // Búsqueda de texto dentro de un grupo.
    @Query("""
          SELECT * FROM group_messages 
          WHERE groupId = :groupId 
          AND text LIKE '%' || :query || '%'
    """)
    /**
     * Results come back without any ORDER BY, so their order is not guaranteed.
     */
    suspend fun search(groupId: String, query: String): List<GroupMessageEntity>

    /**
     * Pasa a `sent` solo si el mensaje sigue en `sending`, para no pisar un
     * estado posterior con un ack tardío.
     */
    @Query("UPDATE group_messages SET deliveryStatus = 'sent' WHERE id = :id AND deliveryStatus = 'sending'")
    suspend fun markSentIfSending(id: String)

    /**
     * Envío que ya no va a progresar: pasa a `failed` solo si sigue en
     * `sending`.
     */
    @Query("UPDATE group_messages SET deliveryStatus = 'failed' WHERE id = :id AND deliveryStatus = 'sending'")
    suspend fun markFailedIfSending(id: String)

    /**
     * Reintento manual de un envío fallido: pasa a `sending` de forma atómica
     * solo si sigue en `failed`. Devuelve las filas tocadas: 1 si este
     * reintento ganó, 0 si otro se adelantó.
     */
    @Query("UPDATE group_messages SET deliveryStatus = 'sending' WHERE id = :id AND deliveryStatus = 'failed'")
    suspend fun markSendingIfFailed(id: String): Int

    /**
     * Marca mis mensajes salientes del grupo hasta [lastReadSeq] con [status].
     * Devuelve las filas tocadas.
     */
    @Query(
        "UPDATE group_messages SET deliveryStatus = :status " +
            "WHERE groupId = :groupId AND groupSentSeq IS NOT NULL AND groupSentSeq <= :lastReadSeq " +
            "AND previousHash IS NOT NULL AND senderId = :selfUserId " +
            "AND deliveryStatus IN ('disponible', 'sent', 'delivered')"
    )
    /**
     * The previousHash and senderId filters keep this to the user's own chained messages. The IN
     * list stops a message from going back from a read status, and from leaving failed or burned.
     */
    suspend fun markOutgoingGroupReadUpTo(
        groupId: String,
        selfUserId: String,
        lastReadSeq: Long,
        status: String,
    ): Int

    /**
     * Mis mensajes salientes del grupo hasta [lastReadSeq].
     */
    @Query(
        "SELECT * FROM group_messages " +
            "WHERE groupId = :groupId AND groupSentSeq IS NOT NULL AND groupSentSeq <= :lastReadSeq " +
            "AND previousHash IS NOT NULL AND senderId = :selfUserId"
    )
    /**
     * Unlike markOutgoingGroupReadUpTo, this does not filter on status.
     */
    suspend fun getOwnUpTo(groupId: String, selfUserId: String, lastReadSeq: Long): List<GroupMessageEntity>

    /**
     * Envíos que siguen en `sending` con timestamp anterior a [olderThanMs]
     * pasan a `failed`. Devuelve las filas afectadas.
     */
    @Query("UPDATE group_messages SET deliveryStatus = 'failed' WHERE deliveryStatus = 'sending' AND timestamp < :olderThanMs")
    suspend fun markStaleSendingAsFailed(olderThanMs: Long): Int

    /**
     * Unconditional, so it can overwrite any state, including burned.
     */
    @Query("UPDATE group_messages SET deliveryStatus = :status WHERE id = :id")
    suspend fun updateStatus(id: String, status: String)

    /**
     * Ack del servidor al enviar: guarda el seq de envío (`groupSentSeq`) y el
     * status en una sola escritura. A late ack leaves delivered, read and burned alone.
     */
    @Query("UPDATE group_messages SET groupSentSeq = :seq, deliveryStatus = :status WHERE id = :id AND deliveryStatus NOT IN ('sent', 'delivered', 'read', 'burned')")
    suspend fun updateSentAck(id: String, status: String, seq: Long)

    /**
     * This is the server seq, separate from groupSentSeq.
     */
    @Query("UPDATE group_messages SET seq = :seq WHERE id = :id")
    suspend fun updateServerSeq(id: String, seq: Long)

    @Query("UPDATE group_messages SET text = :text WHERE id = :id")
    suspend fun updateText(id: String, text: String)

    @Query("UPDATE group_messages SET attachmentJson = :json WHERE id = :id")
    suspend fun updateAttachmentJson(id: String, json: String)

    @Query("UPDATE group_messages SET reactionsJson = :reactionsJson WHERE id = :id")
    suspend fun updateReactions(id: String, reactionsJson: String?)

    /** Mensajes cuyo envío falló. */
    @Query("SELECT * FROM group_messages WHERE deliveryStatus = 'failed'")
    suspend fun getFailedMessages(): List<GroupMessageEntity>
}
