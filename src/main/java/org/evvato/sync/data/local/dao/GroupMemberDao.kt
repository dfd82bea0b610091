package org.evvato.sync.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import org.evvato.sync.data.local.entity.GroupMemberEntity

/**
 * Membership queries that depend on the user's own id.
 */
@Dao
interface GroupMemberDao {
    // Miembros del grupo distintos de mí que ya tienen cola de entrada.
    @Query("SELECT * FROM group_members WHERE groupId = :groupId AND userId != :selfUserId AND my_inbox_queue_id IS NOT NULL")
    suspend fun getOtherMembers(groupId: String, selfUserId: String): List<GroupMemberEntity>

    /**
     * Has no effect if the (groupId, userId) membership row does not exist.
     */
    @Query("UPDATE group_members SET my_inbox_queue_id = :queueId WHERE groupId = :groupId AND userId = :userId")
    suspend fun setInboxQueueId(groupId: String, userId: String, queueId: String)

    // Búsqueda inversa por ID de cola, excluyendo mi propia fila.
    @Query("SELECT * FROM group_members WHERE my_inbox_queue_id = :queueId AND userId != :selfUserId LIMIT 1")
    suspend fun findByMyInboxQueueId(selfUserId: String, queueId: String): GroupMemberEntity?

    // Mis IDs de cola de entrada en los grupos no protegidos.
    @Query("SELECT DISTINCT my_inbox_queue_id FROM group_members " +
        "JOIN groups ON groups.id = group_members.groupId " +
        "WHERE userId = :selfUserId AND my_inbox_queue_id IS NOT NULL AND is_protected = 0")
    /**
     * DISTINCT folds a queue id shared across several groups into one entry. Dead drops are left
     * out by is_protected = 0.
     */
    suspend fun getMyInboxQueueIds(selfUserId: String): List<String>
}
