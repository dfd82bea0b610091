package org.evvato.sync.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface TelemetryEventDao {

    /**
     * Without a conflict strategy the default ABORT applies; with id left at 0, Room lets SQLite
     * assign a new row id, and that id is returned.
     */
    @Insert
    suspend fun insert(event: TelemetryEventEntity): Long

    /** Pending (not-yet-sent) events, oldest first, at most [limit]. */
    @Query("SELECT * FROM telemetry_events WHERE sentAt IS NULL ORDER BY ts ASC LIMIT :limit")
    suspend fun pendingBatch(limit: Int = 50): List<TelemetryEventEntity>

    /**
     * An empty ids list gives "IN ()", which SQLite accepts and which updates no rows.
     */
    @Query("UPDATE telemetry_events SET sentAt = :sentAt WHERE id IN (:ids)")
    suspend fun markSent(ids: List<Long>, sentAt: Long)

    /** Trim events that were sent and are older than [olderThan]. */
    @Query("DELETE FROM telemetry_events WHERE sentAt IS NOT NULL AND ts < :olderThan")
    suspend fun pruneOld(olderThan: Long)

}
