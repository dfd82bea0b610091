/*
 * Room DAO over the hidden_groups table, which holds the ids of hidden groups. Callers add and
 * remove single ids, list them all, test one id, or wipe the whole set.
 */
package org.evvato.sync.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.evvato.sync.data.local.entity.HiddenGroupEntity

@Dao
interface HiddenGroupDao {
    /**
     * A key conflict replaces the stored row, so hiding a group that is already hidden does not
     * throw.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun add(entity: HiddenGroupEntity)

    @Query("DELETE FROM hidden_groups WHERE groupId = :groupId")
    suspend fun remove(groupId: String)

    @Query("SELECT groupId FROM hidden_groups")
    suspend fun getAll(): List<String>

    @Query("SELECT EXISTS(SELECT 1 FROM hidden_groups WHERE groupId = :groupId)")
    suspend fun isHidden(groupId: String): Boolean

    @Query("DELETE FROM hidden_groups")
    suspend fun clear()
}
