package org.evvato.sync.crypto.pin

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.KeyStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.evvato.sync.crypto.group.GroupKeyStore
import org.evvato.sync.data.local.dao.ChatDao
import org.evvato.sync.data.local.dao.ContactDao
import org.evvato.sync.data.local.dao.GroupDao
import org.evvato.sync.data.local.dao.GroupMessageDao
import org.evvato.sync.data.local.dao.HiddenContactDao
import org.evvato.sync.data.local.dao.HiddenGroupDao
import org.evvato.sync.data.local.dao.MessageDao
import org.evvato.sync.data.local.dao.SignalDao
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.data.repository.StorageKeyRepository
import org.evvato.sync.native_.PhantomCore

/**
 * Executes a duress wipe.
 *
 * Wipe order:
 * 1. Delete Android Keystore master keys FIRST, after marking the wipe as pending in WipeGuard.
 * 2. Delete Signal session keys, group keys, auth data and settings
 * 3. Delete all data from Room tables (contacts, messages, groups)
 * 4. Delete attachment files from filesDir and clear the cache
 * 5. NDK emergency decommission
 */
@Singleton
class DuressWiper @Inject constructor(
    @ApplicationContext private val context: Context,
    private val signalDao: SignalDao,
    private val contactDao: ContactDao,
    private val hiddenContactDao: HiddenContactDao,
    private val hiddenGroupDao: HiddenGroupDao,
    private val chatDao: ChatDao,
    private val messageDao: MessageDao,
    private val groupDao: GroupDao,
    private val groupMessageDao: GroupMessageDao,
    private val groupKeyStore: GroupKeyStore,
    private val authRepository: AuthRepository,
    private val storageKeyRepository: StorageKeyRepository,
    private val settingsRepository: SettingsRepository,
) {
    companion object {
        private const val TAG = "DuressWiper"

        // All Android Keystore aliases used for master key wrapping.
        // Destroyed at the start of wipe().
        private val MASTER_KEY_ALIASES = listOf(
            "_androidx_security_master_key_",
            "phantom_storage_mk",
            "phantom_ephemeral_mk",
        )
    }

    /**
     * Wipes ONLY shielded contacts and protected groups.
     * Non-shielded data is untouched.
     */
    suspend fun wipeShielded() {
        Log.w(TAG, "SELECTIVE DURESS WIPE INITIATED (shielded only)")

        // Ids are read once up front; an empty list skips that whole branch, but deleteShielded
        // and setDuressTriggered still run.
        val shieldedContactIds = contactDao.getShieldedIds()
        val protectedGroupIds  = groupDao.getProtectedIds()

        Log.d(TAG, "Wiping ${shieldedContactIds.size} contacts, ${protectedGroupIds.size} groups")

        // coroutineScope returns only after every launched deletion finishes, so deleteShielded
        // below never removes a contact while its messages or sessions are still being deleted. An
        // exception in any child cancels the siblings and skips the contact delete and the duress
        // flag.
        coroutineScope {
            if (shieldedContactIds.isNotEmpty()) {
                launch {
                    messageDao.deleteByChatIds(shieldedContactIds.toSet())
                    Log.d(TAG, "Messages for shielded contacts wiped")
                }
                launch {
                    chatDao.deleteByIds(shieldedContactIds.toSet())
                    Log.d(TAG, "Chats for shielded contacts wiped")
                }
                launch {
                    // Session and identity rows are keyed by the same ids as contacts, so each
                    // shielded contact loses both its session and its stored identity.
                    for (id in shieldedContactIds) { signalDao.deleteSession(id); signalDao.deleteIdentity(id) }
                    Log.d(TAG, "Signal sessions for shielded contacts wiped")
                }
            }
            if (protectedGroupIds.isNotEmpty()) {
                launch {
                    groupMessageDao.deleteByGroupIds(protectedGroupIds.toSet())
                    Log.d(TAG, "Group messages for protected groups wiped")
                }
                launch {
                    // Members are deleted before the groups themselves, while the protected flag
                    // that selects them still exists.
                    groupDao.deleteMembersOfProtected()
                    groupDao.deleteProtected()
                    Log.d(TAG, "Protected groups wiped")
                }
                launch {
                    for (id in protectedGroupIds) { groupKeyStore.wipeGroup(id) }
                    Log.d(TAG, "Group keys for protected groups wiped")
                }
            }
        }

        // Remove the shielded contacts themselves (after messages/sessions deleted)
        contactDao.deleteShielded()

        // Mark the duress wipe as triggered.
        settingsRepository.duressTriggered = true

        Log.w(TAG, "SELECTIVE DURESS WIPE COMPLETE — ${shieldedContactIds.size} contacts, ${protectedGroupIds.size} groups removed")
    }

    suspend fun wipe() {
        Log.w(TAG, "DURESS WIPE INITIATED")

        // Step 0: Mark the wipe as pending so an interrupted wipe can be detected.
        WipeGuard.markPending(context)

        // Step 1: Destroy Android Keystore master keys FIRST.
        wipeKeystoreKeys()

        // Steps 2 + 3 run in parallel.
        coroutineScope {
            launch {
                signalDao.deleteAllSessions()
                signalDao.deleteAllPreKeys()
                signalDao.deleteAllSignedPreKeys()
                signalDao.deleteAllIdentities()
                Log.d(TAG, "Signal keys wiped")
            }
            launch {
                groupKeyStore.wipeAll()
                Log.d(TAG, "Group keys wiped")
            }
            launch {
                authRepository.clear()
                storageKeyRepository.wipe()
                Log.d(TAG, "Auth data wiped")
            }
            launch {
                settingsRepository.clear()
                Log.d(TAG, "Settings wiped")
            }
        }

        // Steps 4 + 5: Wipe DB tables in parallel.
        coroutineScope {
            launch {
                messageDao.deleteAll()
                Log.d(TAG, "Messages wiped")
            }
            launch {
                groupMessageDao.deleteAll()
                Log.d(TAG, "Group messages wiped")
            }
            launch {
                contactDao.deleteAll()
                chatDao.deleteAll()
                hiddenContactDao.clear()
                Log.d(TAG, "Contacts and chats wiped")
            }
            launch {
                // Members go before groups, and contacts before chats above, all within one
                // coroutine so each pair keeps its order.
                groupDao.deleteAllMembers()
                groupDao.deleteAllGroups()
                hiddenGroupDao.clear()
                Log.d(TAG, "Groups wiped")
            }
        }

        wipeAttachmentFiles()

        // Step 6: NDK emergency decommission.
        try {
            PhantomCore.emergencyDecommission(context)
        } catch (e: Exception) {
            Log.e(TAG, "NDK wipe failed: ${e.message}")
        }

        // Step 7: Clear the recovery marker — wipe completed successfully.
        WipeGuard.clearPending(context)

        Log.w(TAG, "DURESS WIPE COMPLETE")
    }

    /**
     * Destroys all Phantom master keys from the Android Keystore.
     */
    private fun wipeKeystoreKeys() {
        try {
            // load(null) is required before AndroidKeyStore can be queried; a failure here is only
            // logged, so wipe() still goes on to delete every database row and file.
            val ks = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
            for (alias in MASTER_KEY_ALIASES) {
                if (ks.containsAlias(alias)) {
                    ks.deleteEntry(alias)
                    Log.d(TAG, "Android Keystore master key destroyed: $alias")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Keystore wipe failed: ${e.message}")
        }
    }

    private fun wipeAttachmentFiles() {
        // 1. Named subdirectories inside filesDir
        val mediaDirs = listOf("attachments", "avatars", "sent_images")
        var totalDeleted = 0
        for (dirName in mediaDirs) {
            val dir = File(context.filesDir, dirName)
            if (dir.exists()) {
                // Deletes files only, counting successful deletes; the now-empty directories
                // remain. For example, 3 files in attachments and 2 in avatars gives 5.
                totalDeleted += dir.walkBottomUp().fold(0) { acc, f ->
                    if (f.isFile && f.delete()) acc + 1 else acc
                }
            }
        }

        // 2. Profile images saved as individual files directly in filesDir.
        //    These are never inside a subdirectory, so the loop above misses them.
        //    Patterns: user_avatar*, contact_avatar_<id>, group_avatar_<id>
        context.filesDir.listFiles()?.forEach { file ->
            if (file.isFile && (
                    file.name.startsWith("user_avatar") ||
                    file.name.startsWith("contact_avatar_") ||
                    file.name.startsWith("group_avatar_")
                )) {
                if (file.delete()) totalDeleted++
            }
        }

        Log.d(TAG, "Deleted $totalDeleted media files")

        // The cache is emptied of files without counting them, so totalDeleted covers only media
        // files. Empty subdirectories of cacheDir stay.
        context.cacheDir.walkBottomUp().forEach { if (it.isFile) it.delete() }
        Log.d(TAG, "Cache cleared")
    }
}
