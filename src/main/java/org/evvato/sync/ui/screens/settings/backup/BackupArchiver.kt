package org.evvato.sync.ui.screens.settings.backup

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import org.evvato.sync.crypto.backup.BackupCrypto
import org.evvato.sync.crypto.backup.BackupManager
import org.evvato.sync.data.repository.BackupRepository

/**
 * Writes the backup archive chosen on the create-backup screen: the account, contacts and groups as
 * BackupManager collects them, plus the messages and the attachment files of the chosen kinds. The
 * JSON is encrypted by BackupCrypto with the seed words joined by spaces, the passphrase
 * SeedPhraseViewModel passes to BackupManager.restoreFromBase64, and written to [target], the
 * document the user picked, so it can be taken to another device.
 */
object BackupArchiver {

    suspend fun create(
        context: Context,
        backupManager: BackupManager,
        backupRepository: BackupRepository,
        target: Uri,
        seedWords: List<String>,
        includeMessages: Boolean,
        includeImages: Boolean,
        includeDocuments: Boolean,
        includeVoice: Boolean,
    ): String = withContext(Dispatchers.IO) {
        val messages = backupRepository.getAllMessages()
        val groupMessages = backupRepository.getAllGroupMessages()
        val kinds = buildSet {
            if (includeImages) add("image")
            if (includeDocuments) add("document")
            if (includeVoice) add("voice")
        }
        val files = mutableListOf<BackupManager.BackupFile>()
        if (kinds.isNotEmpty()) {
            for (json in messages.mapNotNull { it.attachmentJson } + groupMessages.mapNotNull { it.attachmentJson }) {
                // A row holds a JSON array or a single object, as in the storage statistics.
                val arr = try { JSONArray(json) } catch (_: Exception) {
                    try { JSONArray().put(JSONObject(json)) } catch (_: Exception) { continue }
                }
                for (i in 0 until arr.length()) {
                    val att = arr.optJSONObject(i) ?: continue
                    val type = att.optString("type")
                    val dataUri = att.optString("dataUri")
                    if (type !in kinds || dataUri.isBlank()) continue
                    val bytes = readBytes(context, dataUri) ?: continue
                    files += BackupManager.BackupFile(type, dataUri, Base64.encodeToString(bytes, Base64.NO_WRAP))
                }
            }
        }
        val payload = backupManager.collectBackupData().copy(
            messages = if (includeMessages) messages else emptyList(),
            groupMessages = if (includeMessages) groupMessages else emptyList(),
            files = files,
        )
        val plain = Json.encodeToString(BackupManager.BackupPayload.serializer(), payload)
        val encrypted = BackupCrypto().encrypt(plain.toByteArray(Charsets.UTF_8), seedWords.joinToString(" "))
        context.contentResolver.openOutputStream(target)!!.use { it.write(encrypted.toByteArray(Charsets.UTF_8)) }
        target.toString()
    }

    private fun readBytes(context: Context, dataUri: String): ByteArray? = try {
        val uri = Uri.parse(dataUri.substringBefore("?"))
        if (uri.scheme == "content") context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        else uri.path?.let(::File)?.takeIf { it.exists() }?.readBytes()
    } catch (_: Exception) { null }
}
