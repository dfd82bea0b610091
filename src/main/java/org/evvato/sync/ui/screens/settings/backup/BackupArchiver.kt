package org.evvato.sync.ui.screens.settings.backup

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.evvato.sync.crypto.backup.BackupCrypto
import org.evvato.sync.data.repository.BackupRepository

/**
 * Writes the backup archive chosen on the create-backup screen: contacts and groups in the payload
 * shape BackupManager restores (version 1), plus the messages and the attachment files of the
 * chosen kinds. The JSON is encrypted by BackupCrypto with the seed words joined by spaces, the
 * passphrase SeedPhraseViewModel passes to BackupManager.restoreFromBase64.
 */
object BackupArchiver {

    suspend fun create(
        context: Context,
        backupRepository: BackupRepository,
        seedWords: List<String>,
        includeMessages: Boolean,
        includeImages: Boolean,
        includeDocuments: Boolean,
        includeVoice: Boolean,
    ): String = withContext(Dispatchers.IO) {
        val messages = backupRepository.getAllMessages()
        val groupMessages = backupRepository.getAllGroupMessages()
        val root = JSONObject()
            .put("version", 1)
            .put("createdAt", System.currentTimeMillis())
            .put("contacts", JSONArray(backupRepository.getAllContacts().map {
                JSONObject().put("userId", it.userId).put("nickname", it.nickname).put("alias", it.alias)
            }))
            .put("groups", JSONArray(backupRepository.getAllGroups().map {
                JSONObject().put("id", it.id).put("name", it.name).put("createdBy", it.createdBy)
            }))
        if (includeMessages) {
            root.put("messages", JSONArray(messages.map {
                JSONObject().put("id", it.id).put("chatId", it.chatId).put("fromUser", it.fromUser)
                    .put("toUser", it.toUser).put("text", it.text).put("timestamp", it.timestamp)
                    .put("status", it.status).put("attachmentJson", it.attachmentJson)
            }))
            root.put("groupMessages", JSONArray(groupMessages.map {
                JSONObject().put("id", it.id).put("groupId", it.groupId).put("fromUser", it.fromUser)
                    .put("fromNickname", it.fromNickname).put("text", it.text).put("timestamp", it.timestamp)
                    .put("status", it.status).put("attachmentJson", it.attachmentJson)
            }))
        }
        val kinds = buildSet {
            if (includeImages) add("image")
            if (includeDocuments) add("document")
            if (includeVoice) add("voice")
        }
        val files = JSONArray()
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
                    files.put(JSONObject().put("type", type).put("dataUri", dataUri)
                        .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)))
                }
            }
        }
        root.put("files", files)

        val encrypted = BackupCrypto().encrypt(root.toString().toByteArray(Charsets.UTF_8), seedWords.joinToString(" "))
        val dir = File(context.filesDir, "backups").apply { mkdirs() }
        val file = File(dir, "backup_${System.currentTimeMillis()}.vsb")
        file.writeText(encrypted)
        file.absolutePath
    }

    private fun readBytes(context: Context, dataUri: String): ByteArray? = try {
        val uri = Uri.parse(dataUri.substringBefore("?"))
        if (uri.scheme == "content") context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        else uri.path?.let(::File)?.takeIf { it.exists() }?.readBytes()
    } catch (_: Exception) { null }
}
