/*
 * Room access to per-message read records in group_message_reads. Readers come back oldest readAt
 * first, once or as a Flow, and records are removed in bulk by message id.
 */
package org.evvato.sync.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.evvato.sync.data.local.entity.GroupMessageReadEntity

@Dao
interface GroupMessageReadDao {

    /**
     * When a record conflicts on a key, the stored one and its readAt stay and the new one is
     * dropped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: GroupMessageReadEntity)

    @Query("SELECT * FROM group_message_reads WHERE messageId = :messageId ORDER BY readAt ASC")
    fun observeReadersFor(messageId: String): Flow<List<GroupMessageReadEntity>>

    @Query("SELECT * FROM group_message_reads WHERE messageId = :messageId ORDER BY readAt ASC")
    suspend fun getReadersFor(messageId: String): List<GroupMessageReadEntity>

    @Query("DELETE FROM group_message_reads WHERE messageId IN (:messageIds)")
    suspend fun deleteByMessageIds(messageIds: List<String>)
}
