package org.evvato.sync.crypto.backup

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.evvato.sync.data.local.dao.ChatDao
import org.evvato.sync.data.local.dao.ContactDao
import org.evvato.sync.data.local.dao.GroupDao
import org.evvato.sync.data.local.dao.GroupMessageDao
import org.evvato.sync.data.local.dao.MessageDao
import org.evvato.sync.data.local.dao.SignalDao
import org.evvato.sync.data.local.entity.ChatEntity
import org.evvato.sync.data.local.entity.ContactEntity
import org.evvato.sync.data.local.entity.GroupEntity
import org.evvato.sync.data.local.entity.GroupKeyEntity
import org.evvato.sync.data.local.entity.GroupMemberEntity
import org.evvato.sync.data.local.entity.GroupMessageEntity
import org.evvato.sync.data.local.entity.MessageEntity
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.SettingsRepository

/**
 * Creates and restores encrypted backups of Evvato data.
 *
 * Backup contains:
 * - Identity keys (serialized) + registration ID, user id and auth token
 * - Nickname + language preference
 * - Contact list, chats + groups with their members and active key
 * - Messages and attachment files, as the create-backup screen (BackupArchiver) chooses
 *
 * The backup is encrypted using a user-chosen passphrase.
 * Recovery requires only the passphrase — no server needed.
 */
@Singleton
class BackupManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val backupCrypto: BackupCrypto,
    private val authRepository: AuthRepository,
    private val settingsRepository: SettingsRepository,
    private val contactDao: ContactDao,
    private val groupDao: GroupDao,
    private val signalDao: SignalDao,
    private val messageDao: MessageDao,
    private val groupMessageDao: GroupMessageDao,
    private val chatDao: ChatDao
) {

    companion object {
        private const val TAG = "BackupManager"
        private const val BACKUP_DIR = "backups"
        private const val BACKUP_VERSION = 1
    }

    /**
     * ignoreUnknownKeys lets this build read payloads that carry extra fields, as long as the
     * version matches.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = false
    }

    /**
     * Create an encrypted backup file.
     *
     * @param passphrase User-chosen passphrase for encryption
     * @return File in internal storage
     */
    suspend fun createBackup(passphrase: String): File {
        val backupData = collectBackupData()
        val jsonStr = json.encodeToString(BackupPayload.serializer(), backupData)
        val plaintext = jsonStr.toByteArray(Charsets.UTF_8)

        val encrypted = backupCrypto.encrypt(plaintext, passphrase)

        val dir = File(context.filesDir, BACKUP_DIR)
        dir.mkdirs()

        // The millisecond timestamp keeps names distinct across calls, except two backups in the
        // same millisecond, where the later overwrites the earlier.
        val file = File(dir, "backup_${System.currentTimeMillis()}.vsb")
        // decrypt takes the same String that encrypt returns, so the file holds that text exactly.
        file.writeText(encrypted)

        Log.d(TAG, "Backup created: ${file.absolutePath} (${file.length()} bytes)")
        return file
    }

    /**
     * Restore from an encrypted backup file.
     *
     * @param file File containing the encrypted backup
     * @param passphrase Passphrase used for encryption
     */
    suspend fun restoreBackup(file: File, passphrase: String) {
        val encrypted = file.readText()
        val plaintext = backupCrypto.decrypt(encrypted, passphrase)
        val jsonStr = String(plaintext, Charsets.UTF_8)

        val payload = json.decodeFromString<BackupPayload>(jsonStr)

        // Checked only after decryption and parsing succeed, so a wrong passphrase or corrupt file
        // fails earlier, inside decrypt or decodeFromString, before any local state is touched.
        require(payload.version == BACKUP_VERSION) {
            "Unsupported backup version: ${payload.version}"
        }

        applyBackupData(payload)

        Log.d(TAG, "Backup restored from ${file.name}")
    }

    /**
     * Restore from an encrypted base64 string directly.
     *
     * @param encryptedBase64 Base64-encoded encrypted backup
     * @param passphrase Passphrase used for encryption
     */
    suspend fun restoreFromBase64(encryptedBase64: String, passphrase: String) {
        // The input is passed straight to decrypt, the same call that receives a .vsb file's text,
        // so a file's contents can be restored this way.
        val plaintext = backupCrypto.decrypt(encryptedBase64, passphrase)
        val jsonStr = String(plaintext, Charsets.UTF_8)
        val payload = json.decodeFromString<BackupPayload>(jsonStr)
        // Same version gate as restoreBackup, but the failure message carries no version number.
        require(payload.version == BACKUP_VERSION)
        applyBackupData(payload)
    }

    /**
     * List available backup files in internal storage.
     */
    fun listBackups(): List<File> {
        val dir = File(context.filesDir, BACKUP_DIR)
        if (!dir.exists()) return emptyList()
        // listFiles returns null when the directory can't be read, giving an empty list. Newest
        // first by modification time.
        return dir.listFiles()
            ?.filter { it.extension == "vsb" }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()
    }

    /**
     * Delete a backup file.
     */
    fun deleteBackup(file: File): Boolean {
        return file.delete()
    }

    // ── Internal helpers ────────────────────────────────────────

    suspend fun collectBackupData(): BackupPayload {
        // first() takes one snapshot of each observed table instead of collecting updates.
        val contacts = contactDao.observeAll().first()

        val groups = groupDao.observeAll()
            .first()
            .map { g ->
                BackupGroup(
                    g.id, g.name, g.createdBy, groupDao.getMembers(g.id),
                    signalDao.getActiveGroupKey(g.id)?.let { Base64.encodeToString(it.keyData, Base64.NO_WRAP) }
                )
            }

        // identityKeyPair may be null; restore then leaves the stored key untouched.
        val identityKeyBase64 = authRepository.identityKeyPairBase64
        val registrationId = authRepository.registrationId
        val nickname = settingsRepository.nickname.first()
        val language = settingsRepository.language.first()

        return BackupPayload(
            version = BACKUP_VERSION,
            createdAt = System.currentTimeMillis(),
            identityKeyPair = identityKeyBase64,
            registrationId = registrationId,
            userId = settingsRepository.userId.first(),
            authToken = authRepository.authToken,
            nickname = nickname,
            language = language,
            contacts = contacts,
            chats = chatDao.getAll(),
            groups = groups
        )
    }

    /**
     * Restore merges rather than replaces: contacts and groups are upserted and nothing absent
     * from the backup is deleted. Fields are written one after another with no rollback, so a
     * failure partway leaves earlier ones applied.
     */
    private suspend fun applyBackupData(payload: BackupPayload) {
        payload.identityKeyPair?.let { authRepository.identityKeyPairBase64 = it }
        // A registration ID of 0 is the payload default and marks "not present", so it never
        // overwrites the stored ID. It is written to both repositories to keep them in agreement.
        if (payload.registrationId > 0) {
            authRepository.registrationId = payload.registrationId
            settingsRepository.setRegistrationId(payload.registrationId)
        }
        payload.userId?.let { settingsRepository.setUserId(it) }
        payload.authToken?.let { authRepository.authToken = it }
        payload.nickname?.let { settingsRepository.setNickname(it) }
        // Unlike nickname, language is always written; a backup without one resets the preference
        // to "en".
        settingsRepository.setLanguage(payload.language ?: "en")
        // Contacts come back whole, flags included.
        contactDao.upsertAll(payload.contacts)
        payload.chats.forEach { chatDao.upsert(it) }
        // The backup does not carry a group's creation time, so restored groups get the restore
        // moment as createdAt.
        payload.groups.forEach { g ->
            groupDao.upsert(
                GroupEntity(
                    id = g.id, name = g.name, createdBy = g.createdBy, createdAt = System.currentTimeMillis()
                )
            )
            groupDao.upsertMembers(g.members)
            g.key?.let { signalDao.upsertGroupKey(GroupKeyEntity(groupId = g.id, keyData = Base64.decode(it, Base64.NO_WRAP))) }
        }
        messageDao.upsertAll(payload.messages)
        groupMessageDao.upsertAll(payload.groupMessages)
        // Each file goes back to the path its attachment names, if that path lies in a folder
        // attachments are kept in (attachments, sent_images, the cache); a content:// source of
        // the old device has no path here and is skipped, as is a path anywhere else.
        val attachmentDirs = listOf(File(context.filesDir, "attachments"), File(context.filesDir, "sent_images"), context.cacheDir)
            .map { it.canonicalPath + File.separator }
        payload.files.forEach { f ->
            runCatching {
                val target = File(Uri.parse(f.dataUri.substringBefore("?")).path!!).canonicalFile
                if (attachmentDirs.none { target.path.startsWith(it) }) return@runCatching
                target.apply { parentFile?.mkdirs() }.writeBytes(Base64.decode(f.data, Base64.NO_WRAP))
            }
        }
        Log.d(TAG, "Restored ${payload.contacts.size} contacts, ${payload.groups.size} groups, ${payload.messages.size} messages")
    }

    // ── Serializable models ─────────────────────────────────────

    @Serializable
    data class BackupPayload(
        val version: Int,
        val createdAt: Long,
        val identityKeyPair: String? = null,  // base64
        val registrationId: Int = 0,
        val userId: String? = null,
        val authToken: String? = null,
        val nickname: String? = null,
        val language: String? = null,
        val contacts: List<ContactEntity> = emptyList(),
        val chats: List<ChatEntity> = emptyList(),
        val groups: List<BackupGroup> = emptyList(),
        val messages: List<MessageEntity> = emptyList(),
        val groupMessages: List<GroupMessageEntity> = emptyList(),
        val files: List<BackupFile> = emptyList()
    )

    /** One attachment file, its bytes in base64. */
    @Serializable
    data class BackupFile(
        val type: String,
        val dataUri: String,
        val data: String
    )

    @Serializable
    data class BackupGroup(
        val id: String,
        val name: String,
        val createdBy: String,
        val members: List<GroupMemberEntity> = emptyList(),
        val key: String? = null  // base64 of the active group key
    )
}
