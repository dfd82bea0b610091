/*
 * Room DAO for the outbox, the queue of outgoing items keyed by clientMsgId. A row is inserted,
 * returned by pendingForRetry once nextRetryAt is due, and rescheduled by bumpRetry. It leaves the
 * active queue when it is marked relayed, moved to dead_letter, or deleted. Stale non-group rows
 * can be listed and then purged with the same filter. pendingCount, oldestPendingCreatedAt and
 * countByStatus report on the queue.
 */
package org.evvato.sync.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.evvato.sync.data.local.entity.OutboxEntity

@Dao
interface OutboxDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: OutboxEntity)

    /**
     * Returns null when no row has the id.
     */
    @Query("SELECT * FROM outbox WHERE clientMsgId = :id")
    suspend fun getById(id: String): OutboxEntity?

    @Query("SELECT * FROM outbox WHERE targetId = :targetId ORDER BY createdAt ASC")
    suspend fun pendingForTarget(targetId: String): List<OutboxEntity>

    @Query(
        "SELECT * FROM outbox WHERE nextRetryAt IS NOT NULL AND nextRetryAt <= :now " +
            "AND status IN (:status) ORDER BY createdAt ASC LIMIT :limit",
    )
    /**
     * status fills a single IN placeholder, so each call matches exactly one status. Rows with a
     * null nextRetryAt are never returned. Results come oldest first, 50 by default.
     */
    suspend fun pendingForRetry(
        status: String,
        now: Long,
        limit: Int = 50,
    ): List<OutboxEntity>

    @Query("SELECT * FROM outbox WHERE status = 'relayed' ORDER BY createdAt ASC")
    suspend fun getRelayed(): List<OutboxEntity>

    /**
     * Relayed rows drop out of pendingCount and are listed by getRelayed. nextRetryAt is not
     * cleared.
     */
    @Query("UPDATE outbox SET status = 'relayed', queueId = :queueId, blobId = :blobId WHERE clientMsgId = :id")
    suspend fun markRelayed(
        id: String,
        queueId: String,
        blobId: String,
    )

    /**
     * The increment happens in SQL, so each call adds one to the stored count. For example, a row
     * at 2 retries becomes 3 with the new status and due time.
     */
    @Query("UPDATE outbox SET status = :status, retryCount = retryCount + 1, nextRetryAt = :nextRetry WHERE clientMsgId = :id")
    suspend fun bumpRetry(
        id: String,
        status: String,
        nextRetry: Long,
    )

    @Query("DELETE FROM outbox WHERE clientMsgId = :id")
    suspend fun delete(id: String)

    /**
     * Same filter as delete, but returns the number of rows removed, which is 0 when the id is
     * absent.
     */
    @Query("DELETE FROM outbox WHERE clientMsgId = :clientMsgId")
    suspend fun deleteByClientMsgId(clientMsgId: String): Int

    @Query("SELECT * FROM outbox WHERE status = 'dead_letter' ORDER BY createdAt DESC")
    suspend fun getDeadLettered(): List<OutboxEntity>

    /**
     * Counts every status except relayed and dead_letter, so waiting_path and locked rows are
     * included.
     */
    @Query("SELECT COUNT(*) FROM outbox WHERE status != 'relayed' AND status != 'dead_letter'")
    suspend fun pendingCount(): Int

    /**
     * Null when no pending or sending row exists, because MIN over no rows is NULL.
     */
    @Query("SELECT MIN(createdAt) FROM outbox WHERE status = 'pending' OR status = 'sending'")
    suspend fun oldestPendingCreatedAt(): Long?

    @Query("UPDATE outbox SET status = 'pending', retryCount = 0, nextRetryAt = :now WHERE clientMsgId = :clientMsgId")
    suspend fun resetForRetry(
        clientMsgId: String,
        now: Long,
    ): Int

    // Non-group rows older than the cutoff with at least minAttempts retries.
    @Query(
        "SELECT * FROM outbox WHERE " +
            "groupId IS NULL AND retryCount >= :minAttempts AND " +
            "(nextRetryAt IS NOT NULL AND nextRetryAt < :olderThanMs " +
            "OR nextRetryAt IS NULL AND createdAt < :olderThanMs) " +
            "AND status IN ('pending','sending','waiting_path','locked') " +
            "ORDER BY createdAt ASC",
    )
    /**
     * A row's age is judged by nextRetryAt when it is set, and by createdAt otherwise. For
     * example, with cutoff 5000, a row with nextRetryAt 4000 qualifies, but a row with nextRetryAt
     * 6000 does not, even if its createdAt is 100.
     */
    suspend fun getStalePurgeCandidates(
        olderThanMs: Long,
        minAttempts: Int,
    ): List<OutboxEntity>

    // Deletes the same rows getStalePurgeCandidates returns.
    @Query(
        "DELETE FROM outbox WHERE " +
            "groupId IS NULL AND retryCount >= :minAttempts AND " +
            "(nextRetryAt IS NOT NULL AND nextRetryAt < :olderThanMs " +
            "OR nextRetryAt IS NULL AND createdAt < :olderThanMs) " +
            "AND status IN ('pending','sending','waiting_path','locked')",
    )
    /**
     * Pass the same arguments used for getStalePurgeCandidates so the filter matches the rows that
     * were listed. Returns the number removed.
     */
    suspend fun purgeStale(
        olderThanMs: Long,
        minAttempts: Int,
    ): Int

    /**
     * Only statuses that have at least one row appear. cnt is aliased to match the StatusCount
     * field.
     */
    @Query("SELECT status, COUNT(*) as cnt FROM outbox GROUP BY status")
    suspend fun countByStatus(): List<StatusCount>

    /**
     * Clearing nextRetryAt keeps the row out of pendingForRetry, which requires a non-null
     * nextRetryAt.
     */
    @Query("UPDATE outbox SET status = 'dead_letter', nextRetryAt = NULL WHERE clientMsgId = :id")
    suspend fun markDeadLetter(id: String)
}
