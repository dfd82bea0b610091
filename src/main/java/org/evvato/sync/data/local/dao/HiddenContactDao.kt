/*
 * Keeps a set of hidden user ids. Callers can add or remove one id, list them, test membership, or
 * clear all so every chat shows again.
 */
package org.evvato.sync.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.evvato.sync.data.local.entity.HiddenContactEntity

@Dao
interface HiddenContactDao {
    /**
     * Adding an id that is already hidden rewrites its row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun add(entity: HiddenContactEntity)

    @Query("DELETE FROM hidden_contacts WHERE userId = :userId")
    suspend fun remove(userId: String)

    @Query("SELECT userId FROM hidden_contacts")
    suspend fun getAll(): List<String>

    /**
     * EXISTS yields 1 or 0, read as true or false, so a missing id gives false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM hidden_contacts WHERE userId = :userId)")
    suspend fun isHidden(userId: String): Boolean

    /** Restaura la visibilidad de todos los chats */
    @Query("DELETE FROM hidden_contacts")
    suspend fun clear()
}
