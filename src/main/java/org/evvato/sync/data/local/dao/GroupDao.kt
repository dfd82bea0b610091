package org.evvato.sync.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.evvato.sync.data.local.entity.GroupEntity
import org.evvato.sync.data.local.entity.GroupMemberEntity

/**
 * Acceso a grupos y a sus miembros.
 *
 * Las dead drops son filas de esta misma tabla con `is_protected = 1`.
 * Aquí viven también sus metadatos (`drop_box_id`, `drop_delete_token`,
 * `drop_invite_policy` y `drop_last_fetch_at`).
 */
@Dao
interface GroupDao {

    /**
     * Newest groups come first, and both dead drops and normal groups are included.
     */
    @Query("SELECT * FROM groups ORDER BY created_at DESC")
    fun observeAll(): Flow<List<GroupEntity>>

    @Query("SELECT * FROM groups ORDER BY created_at DESC")
    suspend fun getAll(): List<GroupEntity>

    @Query("SELECT * FROM groups WHERE id = :groupId")
    suspend fun getById(groupId: String): GroupEntity?

    // Sigue los cambios de un grupo (null si se borra).
    @Query("SELECT * FROM groups WHERE id = :groupId")
    fun observeById(groupId: String): Flow<GroupEntity?>

    /**
     * Protected means the group is a dead drop.
     */
    @Query("SELECT id FROM groups WHERE is_protected = 1")
    suspend fun getProtectedIds(): List<String>

    // Todas las dead drops (grupos protegidos).
    @Query("SELECT * FROM groups WHERE is_protected = 1")
    suspend fun getAllDeadDrops(): List<GroupEntity>

    /**
     * REPLACE deletes and reinserts the row. It can also reset unreadCount and the drop metadata
     * if the caller does not carry them over.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(group: GroupEntity)

    /**
     * Members are not removed here. Call removeAllMembers separately.
     */
    @Query("DELETE FROM groups WHERE id = :groupId")
    suspend fun delete(groupId: String)

    @Query("UPDATE groups SET name = :name WHERE id = :groupId")
    suspend fun rename(groupId: String, name: String)

    // Alterna la protección del grupo.
    @Query("UPDATE groups SET is_protected = 1 - is_protected WHERE id = :groupId")
    suspend fun toggleProtected(groupId: String)

    /**
     * Writes all three drop fields in one statement, so they are never left half updated.
     */
    @Query(
        "UPDATE groups SET drop_box_id = :boxId, drop_delete_token = :deleteToken, " +
        "drop_invite_policy = :invitePolicy WHERE id = :groupId"
    )
    suspend fun setDropMetadata(
        groupId: String,
        boxId: String?,
        deleteToken: String?,
        invitePolicy: String
    )

    @Query("UPDATE groups SET drop_invite_policy = :policy WHERE id = :groupId")
    suspend fun setDropInvitePolicy(groupId: String, policy: String)

    /**
     * Stored as a String, and null clears it.
     */
    @Query("UPDATE groups SET drop_last_fetch_at = :ts WHERE id = :groupId")
    suspend fun setDropLastFetchAt(groupId: String, ts: String?)

    @Query("UPDATE groups SET avatar_uri = :uri WHERE id = :groupId")
    suspend fun updateAvatar(groupId: String, uri: String?)

    // Borra todos los miembros de un grupo.
    @Query("DELETE FROM group_members WHERE groupId = :groupId")
    suspend fun removeAllMembers(groupId: String)

    // ── Membresía ──────────────────────────────────────────────────────────
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMember(member: GroupMemberEntity)

    /**
     * A row whose key already exists is replaced, so the incoming list wins.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMembers(members: List<GroupMemberEntity>)

    @Query("DELETE FROM group_members WHERE groupId = :groupId AND userId = :userId")
    suspend fun removeMember(groupId: String, userId: String)

    @Query("SELECT * FROM group_members WHERE groupId = :groupId ORDER BY joinedAt ASC")
    fun observeMembers(groupId: String): Flow<List<GroupMemberEntity>>

    @Query("SELECT * FROM group_members WHERE groupId = :groupId ORDER BY joinedAt ASC")
    suspend fun getMembers(groupId: String): List<GroupMemberEntity>

    // ── No leídos de grupo ─────────────────────────────────────────────────
    // El contador se reinicia a 0 en clearUnread.
    @Query("UPDATE groups SET unreadCount = unreadCount + 1 WHERE id = :groupId")
    suspend fun incrementUnread(groupId: String)

    /**
     * Sets the count back to zero. incrementUnread adds to it one at a time.
     */
    @Query("UPDATE groups SET unreadCount = 0 WHERE id = :groupId")
    suspend fun clearUnread(groupId: String)

    // Contador reactivo del badge por grupo: cualquier cambio en la fila
    // del grupo (incrementUnread / clearUnread / upsert) re-emite.
    @Query("SELECT unreadCount FROM groups WHERE id = :groupId")
    fun observeUnreadCount(groupId: String): Flow<Int?>

    // ── Borrado masivo ─────────────────────────────────────────────────────
    @Query("DELETE FROM groups")
    suspend fun deleteAllGroups()

    /**
     * Must run before deleteProtected. Otherwise the subquery finds no protected groups and those
     * members are left behind.
     */
    @Query("DELETE FROM group_members WHERE groupId IN (SELECT id FROM groups WHERE is_protected = 1)")
    suspend fun deleteMembersOfProtected()

    @Query("DELETE FROM groups WHERE is_protected = 1")
    suspend fun deleteProtected()

    @Query("DELETE FROM group_members")
    suspend fun deleteAllMembers()

    /**
     * Covers every group, including the protected ones.
     */
    @Query("SELECT * FROM group_members")
    suspend fun getAllMembers(): List<GroupMemberEntity>

    // Marca como comprometido al miembro en todos sus grupos.
    @Query("UPDATE group_members SET compromised = 1 WHERE userId = :userId")
    suspend fun markMembershipsCompromised(userId: String)
}
