/*
 * Room access to the contacts table, keyed by user_id. The list reads return only rows that are
 * neither soft-deleted nor archived locally, most recent last_seen first, while lookups by id
 * return any row. The single-column updates flip flags such as shielded, deleted, archived and
 * compromised, and record per-contact inbox queue ids and their sync timestamps; an update for an
 * id with no row changes nothing.
 */
package org.evvato.sync.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.evvato.sync.data.local.entity.ContactEntity

@Dao
interface ContactDao{
    /**
     * Room runs this query again and emits a new list whenever the contacts table changes, with
     * the same filter and order as getAll.
     */
    @Query("SELECT * FROM contacts WHERE is_deleted = 0 AND archived_locally = 0 ORDER BY last_seen DESC")
    fun observeAll() : Flow<List<ContactEntity>>

    /**
     * On a key conflict the stored row stays untouched and the new contact is dropped, unlike
     * upsert.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(contact : ContactEntity)

    @Query("SELECT * FROM contacts WHERE is_deleted = 0 AND archived_locally = 0 ORDER BY last_seen DESC")
    suspend fun getAll() : List<ContactEntity>

    /**
     * This has no deleted or archived filter, so hidden contacts are still found; it returns null
     * when no row matches.
     */
    @Query("SELECT * FROM contacts WHERE user_id = :userId")
    suspend fun getById(userId : String) : ContactEntity?

    @Query("SELECT * FROM contacts WHERE user_id = :userId")
    fun observeById(userId : String) : Flow<ContactEntity?>

    /**
     * REPLACE overwrites every column with the entity's values, so flags set through the update
     * methods below are lost unless the entity carries them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(contact : ContactEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(contacts : List<ContactEntity>)

    /**
     * Hard-deletes every row, deleted and archived ones included.
     */
    @Query("DELETE FROM contacts")
    suspend fun deleteAll()


    @Query("DELETE FROM contacts WHERE is_shielded = 1")
    suspend fun deleteShielded()

    /**
     * Flips the flag: 1 becomes 0, while 0 or NULL becomes 1.
     */
    @Query("UPDATE contacts SET is_shielded = CASE is_shielded WHEN 1 THEN 0 ELSE 1 END" +
            " WHERE user_id = :userId")
    suspend fun toggleShielded(userId: String)

    @Query("UPDATE contacts SET is_shielded = :shielded WHERE user_id = :userId")
    suspend fun setShielded(userId: String, shielded: Boolean)

    @Query("UPDATE contacts SET nickname = :nickname WHERE user_id = :userId")
    suspend fun updateNickname(userId : String, nickname: String)

    @Query("UPDATE contacts SET isOnline = :isOnline WHERE user_id = :userId")
    suspend fun setOnline(userId : String, isOnline: Boolean)

    @Query("UPDATE contacts SET last_seen = :lastSeen WHERE user_id = :userId")
    suspend fun setLastSeen(userId : String, lastSeen: Long)

    /**
     * Excludes only soft-deleted rows, so archived contacts count here though getAll omits them.
     */
    @Query("SELECT COUNT(*) FROM contacts WHERE is_deleted = 0")
    suspend fun countContacts() : Int

    @Query("UPDATE contacts SET alias = :alias WHERE user_id = :userId")
    suspend fun setAlias(userId: String, alias: String?)

    /**
     * Soft delete: the row stays and only drops out of the filtered lists, while delete below
     * removes it.
     */
    @Query("UPDATE contacts SET is_deleted = :flag WHERE user_id = :userId")
    suspend fun setDeleted(userId: String, flag: Boolean)

    @Query("DELETE FROM contacts WHERE user_id = :userId")
    suspend fun delete(userId: String)

    @Query("UPDATE contacts SET avatar_uri = :uri WHERE user_id = :userId")
    suspend fun setAvatarUri(userId : String, uri: String)

    @Query("UPDATE contacts SET compromised = 1 WHERE user_id = :userId")
    suspend fun markCompromised(userId : String)

    /**
     * COALESCE turns a NULL flag into 0, read as false.
     */
    @Query("SELECT COALESCE(compromised, 0) FROM contacts WHERE user_id = :userId")
    suspend fun isCompromised(userId : String): Boolean

    // Marcar contacto como archivado localmente
    @Query("UPDATE contacts SET archived_locally = 1, is_shielded = 0 WHERE user_id = :userId")
    suspend fun archive(userId: String)

    // Restaurar contacto de vuelta al ciclo de mensajería normal
    @Query("UPDATE contacts SET archived_locally = 0 WHERE user_id = :userId")
    suspend fun unarchive(userId: String)

    // Leer estado actual de archivado
    @Query("SELECT COALESCE(archived_locally, 0) FROM contacts WHERE user_id = :userId")
    suspend fun isArchived(userId: String): Boolean

    /**
     * archive clears is_shielded, so an archived contact is left out unless it is shielded again
     * afterwards.
     */
    @Query("SELECT user_id FROM contacts WHERE is_shielded = 1")
    suspend fun getShieldedIds(): List<String>

    // ── Colas de entrada ──────────────────────────────────────────────────
    @Query("SELECT queue_id_synced_at FROM contacts WHERE user_id = :userId")
    suspend fun getQueueIdSyncedAt(userId: String): Long?

    @Query("UPDATE contacts SET queue_id_synced_at = :ts WHERE user_id = :userId")
    suspend fun setQueueIdSyncedAt(userId: String, ts: Long)

    /**
     * This column is read back by getAllMyInboxQueueIds and findByMyInboxQueueId.
     */
    @Query("UPDATE contacts SET my_inbox_queue_id = :queueId WHERE user_id = :userId")
    suspend fun setMyInboxQueueId(userId: String, queueId: String)

    /**
     * Filling this column drops the contact out of findContactsWithoutPeerQueueId.
     */
    @Query("UPDATE contacts SET peer_inbox_queue_id = :queueId WHERE user_id = :userId")
    suspend fun setPeerInboxQueueId(userId: String, queueId: String)

    // Contactos con conversación establecida que aún no tienen la cola asignada
    @Query("SELECT * FROM contacts WHERE peer_inbox_queue_id IS NULL AND conversation_id IS NOT NULL")
    suspend fun findContactsWithoutPeerQueueId(): List<ContactEntity>

    // Todos los IDs de mi cola de entrada
    @Query("SELECT my_inbox_queue_id FROM contacts WHERE my_inbox_queue_id IS NOT NULL")
    suspend fun getAllMyInboxQueueIds(): List<String>

    // Búsqueda inversa por ID de cola
    @Query("SELECT * FROM contacts WHERE my_inbox_queue_id = :queueId LIMIT 1")
    suspend fun findByMyInboxQueueId(queueId: String): ContactEntity?

    // Contactos con sincronización de cola iniciada pero no confirmada
    // queue_id_sync_completed_at IS NULL indica que la sincronización no fue confirmada
    // since filtra sincronizaciones muy recientes (en curso) de las realmente pendientes
    @Query("SELECT * FROM contacts WHERE contacts.queue_id_synced_at > 0 AND contacts.queue_id_sync_completed_at IS NULL AND contacts.queue_id_synced_at < :since")
    suspend fun findUnsyncedSince(since: Long): List<ContactEntity>
}
