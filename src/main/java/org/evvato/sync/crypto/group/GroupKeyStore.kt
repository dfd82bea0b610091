/*
 * Stores and reads per-group key bytes in the local database through SignalDao. storeKey
 * deactivates the group's existing keys and then writes the new key marked active, so
 * getActiveKey, getActiveKeyWithId and hasKey look up that active key. getKeyById, getRecentKeys
 * and getAllKeys read from the group's full key list instead.
 */
package org.evvato.sync.crypto.group

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.data.local.dao.SignalDao
import org.evvato.sync.data.local.entity.GroupKeyEntity

@Singleton
class GroupKeyStore @Inject constructor(
    private val signalDao: SignalDao,
) {

    /**
     * Pairs the row id with the key bytes, so a caller can later fetch this same key with
     * getKeyById.
     */
    data class KeyEntry(
        val keyId: Long,
        val keyData: ByteArray,
    )

    suspend fun getActiveKey(groupId: String): ByteArray? {
        return signalDao.getActiveGroupKey(groupId)?.keyData
    }

    suspend fun getActiveKeyWithId(groupId: String): KeyEntry? {
        val entity = signalDao.getActiveGroupKey(groupId) ?: return null
        return KeyEntry(entity.id, entity.keyData)
    }

    suspend fun getKeyById(groupId: String, keyId: Long): ByteArray? {
        // Loads the group's keys and searches them in memory; returns null when no key has that
        // id.
        return signalDao.getGroupKeys(groupId).find { it.id == keyId }?.keyData
    }

    /** Returns the first [limit] keys for the group, in the order the DAO returns them. */
    suspend fun getRecentKeys(groupId: String, limit: Int): List<ByteArray> {
        return signalDao.getGroupKeys(groupId).take(limit).map { it.keyData }
    }

    /** Returns all keys for the group, in the order the DAO returns them. */
    suspend fun getAllKeys(groupId: String): List<ByteArray> {
        return signalDao.getGroupKeys(groupId).map { it.keyData }
    }

    suspend fun storeKey(groupId: String, keyData: ByteArray) {
        // Deactivate all previous keys for this group
        signalDao.deactivateGroupKeys(groupId)

        // The deactivation must run before this insert, or the new key would also be marked
        // inactive.
        val entity = GroupKeyEntity(
            groupId = groupId,
            keyData = keyData,
            isActive = true,
        )
        signalDao.upsertGroupKey(entity)
        Log.d(TAG, "Stored new active key for group $groupId")
    }

    suspend fun hasKey(groupId: String): Boolean {
        return signalDao.getActiveGroupKey(groupId) != null
    }

    suspend fun deleteKeys(groupId: String) {
        signalDao.deleteGroupKeys(groupId)
        Log.d(TAG, "Deleted all keys for group $groupId")
    }

    suspend fun wipeAll() {
        signalDao.deleteAllGroupKeys()
        Log.d(TAG, "All group keys wiped")
    }

    suspend fun wipeGroup(groupId: String) {
        // Runs the same delete as deleteKeys but without writing a log line.
        signalDao.deleteGroupKeys(groupId)
    }

    companion object {
        private const val TAG = "GroupKeyStore"
    }
}
