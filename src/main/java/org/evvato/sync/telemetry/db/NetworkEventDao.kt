/*
 * Room DAO that uses network_events as a queue: callers insert events, take the oldest batch by
 * createTimestampMs, then delete those rows by id, while trimToNewest caps the table size
 * separately.
 */
package org.evvato.sync.telemetry.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import org.evvato.sync.telemetry.NetworkEvent

/**
 * 事件 queue：insert / pick / delete-by-id / trim。
 * 按 createTimestampMs 升序取一批，再按 id 删除。
 */
@Dao
interface NetworkEventDao {

    @Insert
    suspend fun insert(event: NetworkEvent)

    /** 取最旧的 N 条。 */
    @Query("SELECT * FROM network_events ORDER BY createTimestampMs ASC LIMIT :limit")
    suspend fun pickBatch(limit: Int): List<NetworkEvent>

    @Query("DELETE FROM network_events WHERE id IN (:ids)")
    suspend fun deleteBatch(ids: List<Long>)

    @Query("SELECT COUNT(*) FROM network_events")
    suspend fun count(): Int

    /** queue 上限保护：超过 [keep] 条时，删掉多出的部分。 */
    @Query(
        "DELETE FROM network_events WHERE id IN (" +
            "  SELECT id FROM network_events ORDER BY updateStatus DESC, createTimestampMs ASC " +
            "  LIMIT MAX(0, (SELECT COUNT(*) FROM network_events) - :keep)" +
            ")"
    )
    /**
     * Removes count minus keep rows, highest updateStatus first, then oldest; e.g. 120 rows with
     * keep 100 removes 20, while 80 rows removes none because of MAX(0, ...).
     */
    suspend fun trimToNewest(keep: Int)
}
