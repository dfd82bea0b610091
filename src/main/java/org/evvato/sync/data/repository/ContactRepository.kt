/*
 * Keeps the local contact table in step with the server and exposes it as domain objects, with a
 * separate hidden list acting as a tombstone for contacts the user removed. delete records the id
 * as hidden, and non-forced upsert or nickname writes for a hidden id are silently dropped, while
 * forced writes clear the mark first. Profile sync fetches nickname, deleted flag and avatar bytes
 * from SyncApi, saving the avatar under filesDir/avatars and storing its file URI. An avatar URI
 * containing "/contact_avatar_" counts as a local override that remote avatars never replace.
 */
package org.evvato.sync.data.repository

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.evvato.sync.data.local.dao.ContactDao
import org.evvato.sync.data.local.dao.HiddenContactDao
import org.evvato.sync.data.local.entity.ContactEntity
import org.evvato.sync.data.local.entity.HiddenContactEntity
import org.evvato.sync.data.mapper.toDomain
import org.evvato.sync.data.mapper.toEntity
import org.evvato.sync.data.model.Contact
import org.evvato.sync.network.api.SyncApi

@Singleton
class ContactRepository @Inject constructor(
    @param:ApplicationContext private val appContext: Context,
    private val dao: ContactDao,
    private val hiddenDao: HiddenContactDao,
    private val syncApi: SyncApi
) {
    /** Download user profile from server and update local contact. */
    suspend fun syncContactProfile(userId: String) {
        // Only cancellation escapes; every other failure is logged and swallowed, so callers never
        // see a sync error.
        try {
            // The nickname write below uses force, so a contact the user deleted locally is
            // unhidden and written again by any profile sync.
            val profile = syncApi.getUserProfile(userId)
            // Always update nickname from server (force = true)
            insertOrUpdateNickname(userId, profile.nickname, force = true)
            // Sync deleted status from server metadata
            setDeleted(userId, profile.is_deleted)
            if (profile.has_avatar) {
                // Avatar failures are caught separately so the nickname and deleted flag already
                // written are kept.
                try {
                    val response = syncApi.downloadAvatar(userId)
                    if (response.isSuccessful && response.body() != null) {
                        val bytes = response.body()!!.bytes()
                        // An empty body is skipped, leaving any earlier avatar file and URI in
                        // place.
                        if (bytes.isNotEmpty()) {
                            val avatarsDir = File(appContext.filesDir, "avatars")
                            avatarsDir.mkdirs()
                            // The file is keyed by userId and overwritten on each sync; its URI
                            // never contains "/contact_avatar_", so a downloaded avatar is not
                            // treated as a local override.
                            val outFile = File(avatarsDir, "$userId.jpg")
                            outFile.writeBytes(bytes)
                            val fileUri = outFile.toURI().toString()
                            setAvatarUriFromRemote(userId, fileUri)
                        }
                    }
                } catch (e: Exception) {
                    // Only the first 8 characters of the id are logged.
                    Log.w("ContactRepository", "syncContactProfile avatar fail for ${userId.take(8)}: ${e.message}")
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("ContactRepository", "syncContactProfile fail for ${userId.take(8)}: ${e.message}")
        }
    }

    /**
     * Profiles are synced one after another; each syncContactProfile call swallows its own errors,
     * so one failing contact does not stop the rest.
     */
    suspend fun syncAllContactProfiles() {
        val contacts = try {
            dao.getAll()
        } catch (e: Exception) {
            Log.w("ContactRepository", "syncAllContactProfiles: getAll failed: ${e.message}")
            // If the contact list cannot be read, nothing is synced.
            return
        }
        contacts.forEach { contact ->
            // Skip deleted contacts
            if (!contact.deleted) {
                syncContactProfile(contact.userId)
            }
        }
    }

    fun observeAll(): Flow<List<Contact>> =
        dao.observeAll().map { list -> list.map(ContactEntity::toDomain) }

    fun observeById(userId: String): Flow<Contact?> =
        dao.observeById(userId).map { it?.toDomain() }

    suspend fun getById(userId: String): Contact? =
        dao.getById(userId)?.toDomain()

    suspend fun upsert(contact: Contact, force: Boolean = false) {
        // Without force, a hidden id is ignored. With force, the hidden mark is removed so later
        // non-forced writes for this contact succeed.
        if (!force && hiddenDao.isHidden(contact.userId)) return
        if (force) {
            hiddenDao.remove(contact.userId)
        }
        dao.upsert(contact.toEntity())
    }

    suspend fun insertOrUpdateNickname(userId: String, nickname: String, force: Boolean = false) {
        if (!force && hiddenDao.isHidden(userId)) return
        if (force) {
            hiddenDao.remove(userId)
        }
        // The row is inserted with just the nickname, then the nickname is set again by id, so
        // both new and existing contacts end up with the given nickname.
        dao.insertIgnore(ContactEntity(userId, nickname))
        dao.updateNickname(userId, nickname)
    }

    /**
     * Unlike upsert, no hidden check is made here.
     */
    suspend fun upsertAll(contacts: List<Contact>) =
        dao.upsertAll(contacts.map { it.toEntity() })

    suspend fun setOnline(userId: String, isOnline: Boolean) =
        dao.setOnline(userId, isOnline)

    suspend fun setLastSeen(userId: String, lastSeen: Long) =
        dao.setLastSeen(userId, lastSeen)

    suspend fun setAlias(userId: String, alias: String?) =
        dao.setAlias(userId, alias)

    suspend fun setAvatarUri(userId: String, uri: String) =
        dao.setAvatarUri(userId, uri)

    /** Returns true if the contact has a custom local avatar. */
    suspend fun hasLocalAvatarOverride(userId: String): Boolean {
        val current = dao.getById(userId)?.avatarUri ?: return false
        // A missing contact or a null avatarUri both give false.
        return current.contains("/contact_avatar_")
    }

    /** Set avatar URI only if the contact doesn't have a local override. */
    suspend fun setAvatarUriFromRemote(userId: String, uri: String) {
        if (!hasLocalAvatarOverride(userId)) {
            dao.setAvatarUri(userId, uri)
        }
    }

    suspend fun toggleShielded(userId: String) =
        dao.toggleShielded(userId)

    suspend fun setShielded(userId: String, shielded: Boolean) =
        dao.setShielded(userId, shielded)

    suspend fun delete(userId: String) {
        // The id is marked hidden before the row is removed, so later non-forced writes cannot
        // bring it back.
        hiddenDao.add(HiddenContactEntity(userId))
        dao.delete(userId)
    }

    /**
     * The hidden list is left untouched.
     */
    suspend fun deleteAll() =
        dao.deleteAll()

    suspend fun isHidden(userId: String): Boolean =
        hiddenDao.isHidden(userId)

    suspend fun setDeleted(userId: String, deleted: Boolean) =
        dao.setDeleted(userId, deleted)

    suspend fun archive(userId: String) = dao.archive(userId)
    suspend fun unarchive(userId: String) = dao.unarchive(userId)
    /**
     * A null result from the DAO is read as not archived.
     */
    suspend fun isArchived(userId: String): Boolean = dao.isArchived(userId) ?: false

    suspend fun getByMyInboxQueueId(queueId: String): Contact? =
        dao.findByMyInboxQueueId(queueId)?.toDomain()

    /**
     * myInboxQueueIdFor does not store the UUID it generates, so it returns a different id on each
     * call until one is saved here.
     */
    suspend fun setMyInboxQueueId(userId: String, queueId: String) =
        dao.setMyInboxQueueId(userId, queueId)

    /** The inbox queue id to announce to [userId]: the one recorded for that contact, else a new one. */
    suspend fun myInboxQueueIdFor(userId: String): String =
        dao.getById(userId)?.myInboxQueueId ?: java.util.UUID.randomUUID().toString()

    suspend fun setPeerInboxQueueId(userId: String, queueId: String) =
        dao.setPeerInboxQueueId(userId, queueId)

    suspend fun getContactsWithoutPeerQueueId(): List<Contact> =
        dao.findContactsWithoutPeerQueueId().map(ContactEntity::toDomain)

    suspend fun findUnsyncedSince(since: Long): List<Contact> =
        dao.findUnsyncedSince(since).map(ContactEntity::toDomain)
    suspend fun setQueueIdSyncedAt(userId: String, ts: Long) =
        dao.setQueueIdSyncedAt(userId, ts)
    suspend fun getQueueIdSyncedAt(userId: String): Long? =
        dao.getQueueIdSyncedAt(userId)
    /**
     * Sets the synced-at time to 0L instead of clearing it, so the contact looks as if it was
     * never synced.
     */
    suspend fun invalidateQueueIdSync(userId: String) =
        dao.setQueueIdSyncedAt(userId, 0L)
}
