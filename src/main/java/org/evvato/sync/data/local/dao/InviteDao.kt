/*
 * Room DAO for the invites table. It provides newest-first Flows for display, bulk reads, lookup
 * by invite code, upserts, and status changes keyed by code. The Flows emit again whenever Room
 * sees a write to the table.
 */
package org.evvato.sync.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import org.evvato.sync.data.local.entity.InviteEntity

@Dao
interface InviteDao {
    @Query("SELECT * FROM invites ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<InviteEntity>>

    // Only usable invites; rows with any other status stay in the table.
    @Query("SELECT * FROM invites WHERE status = 'active' ORDER BY createdAt DESC")
    fun observeActive(): Flow<List<InviteEntity>>

    @Query("SELECT * FROM invites")
    suspend fun getAll(): List<InviteEntity>

    /**
     * Returns null when no invite has the code.
     */
    @Query("SELECT * FROM invites WHERE inviteCode = :code LIMIT 1")
    suspend fun getByCode(code: String): InviteEntity?

    @Upsert
    suspend fun upsert(invite: InviteEntity)

    @Upsert
    suspend fun upsertAll(invites: List<InviteEntity>)

    /**
     * usedAt defaults to null, so a status change that omits it also clears any earlier usedAt. A
     * code with no matching row updates nothing.
     */
    @Query("UPDATE invites SET status = :status, usedAt = :usedAt WHERE inviteCode = :code")
    suspend fun updateStatus(code: String, status: String, usedAt: Long? = null)

    @Query("DELETE FROM invites")
    suspend fun deleteAll()
}
