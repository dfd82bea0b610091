/*
 * Backs the backup-creation screen by keeping one immutable CreateBackupState in a StateFlow that
 * the UI observes. At construction, two coroutines fill in seed words from Bip39.generate and
 * per-type attachment counts and byte totals read from StorageRepository. The include toggles and
 * the seed words are later passed to BackupArchiver.create, which writes the archive to a
 * caller-chosen Uri. createBackup must wait until the seed words exist; until then it returns
 * without doing anything.
 */
package org.evvato.sync.ui.screens.settings.backup

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import org.evvato.sync.crypto.backup.BackupManager
import org.evvato.sync.data.repository.BackupRepository
import org.evvato.sync.data.repository.StorageRepository

@HiltViewModel
class CreateBackupViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val backupRepository: BackupRepository,
    private val storageRepository: StorageRepository,
    private val backupManager: BackupManager,
) : ViewModel() {

    private val _state = MutableStateFlow(CreateBackupState())
    val state: StateFlow<CreateBackupState> = _state.asStateFlow()

    /**
     * The two launches run independently, so either the seed or the storage stats may arrive in
     * state first.
     */
    init {
        viewModelScope.launch {
            _state.update { it.copy(seedWords = Bip39.generate(context)) }
        }
        viewModelScope.launch {
            loadStorageStats()
        }
    }

    fun setIncludeMessages(enabled: Boolean) {
        _state.update { it.copy(includeMessages = enabled) }
    }

    fun setIncludeImages(enabled: Boolean) {
        _state.update { it.copy(includeImages = enabled) }
    }

    fun setIncludeDocuments(enabled: Boolean) {
        _state.update { it.copy(includeDocuments = enabled) }
    }

    fun setIncludeVoice(enabled: Boolean) {
        _state.update { it.copy(includeVoice = enabled) }
    }

    fun copySeedToClipboard() {
        val seed = _state.value.seedWords
        // An empty list means generation has not finished yet, so nothing is copied.
        if (seed.isEmpty()) return
        val phrase = seed.joinToString(" ")
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("seed_phrase", phrase))
    }

    /** Writes the archive to [target], the document picked on the create screen. */
    fun createBackup(target: Uri, onDone: (String) -> Unit) {
        val current = _state.value
        // isCreating is set synchronously, before the coroutine launches, so a second tap during
        // creation returns here instead of starting a parallel write.
        if (current.isCreating || current.seedWords.isEmpty()) return
        _state.update { it.copy(isCreating = true, error = null) }
        viewModelScope.launch {
            try {
                // Uses the snapshot taken in current, so toggles changed after the call do not
                // affect this archive.
                val path = BackupArchiver.create(
                    context = context,
                    backupManager = backupManager,
                    backupRepository = backupRepository,
                    target = target,
                    seedWords = current.seedWords,
                    includeMessages = current.includeMessages,
                    includeImages = current.includeImages,
                    includeDocuments = current.includeDocuments,
                    includeVoice = current.includeVoice,
                )
                _state.update { it.copy(isCreating = false, outputPath = path) }
                // onDone runs only on success and receives the same path stored in outputPath.
                onDone(path)
            } catch (e: Exception) {
                // On failure outputPath is left unchanged and the error is kept until clearError
                // is called.
                _state.update { it.copy(isCreating = false, error = e.message ?: "Unknown error") }
            }
        }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * Scans every stored attachment JSON on the IO dispatcher and publishes all six totals in a
     * single state update at the end.
     */
    private suspend fun loadStorageStats() {
        withContext(Dispatchers.IO) {
            var imgCount = 0; var imgBytes = 0L
            var docCount = 0; var docBytes = 0L
            var vCount = 0;   var vBytes = 0L

            val jsons = storageRepository.getAllAttachmentJsons()
            for (json in jsons) {
                // A row may hold an array or a single object; an object is wrapped as a
                // one-element array, and text that parses as neither is skipped.
                val arr = try { JSONArray(json) } catch (_: Exception) {
                    try { JSONArray().put(JSONObject(json)) } catch (_: Exception) { continue }
                }
                // If one element fails to parse, the rest of that row is abandoned, but counts
                // already added from it remain.
                try {
                    for (i in 0 until arr.length()) {
                        val obj     = arr.getJSONObject(i)
                        val type    = obj.optString("type", "")
                        val dataUri = obj.optString("dataUri", "")
                        val fileSize = resolveFileSize(dataUri)
                        // Sizes are resolved for every element, but entries whose type is not one
                        // of these three are not counted.
                        when (type) {
                            "image"    -> { imgCount++; imgBytes += fileSize }
                            "voice"    -> { vCount++;   vBytes += fileSize }
                            "document" -> { docCount++; docBytes += fileSize }
                        }
                    }
                } catch (_: Exception) {}
            }

            _state.update {
                it.copy(
                    imageCount    = imgCount, imageSize    = imgBytes,
                    documentCount = docCount, documentSize = docBytes,
                    voiceCount    = vCount,   voiceSize    = vBytes,
                )
            }
        }
    }

    private fun resolveFileSize(dataUri: String): Long {
        // A missing, unreadable or unparsable source contributes 0 bytes, so it is still counted
        // but adds nothing to the size.
        if (dataUri.isBlank()) return 0L
        return try {
            // Drop any query string before parsing the URI
            val cleanUri = dataUri.substringBefore("?")
            val uri = Uri.parse(cleanUri)
            // content URIs are sized through a file descriptor, while any other scheme, including
            // none, treats the path as a local file.
            when (uri.scheme) {
                "content" -> context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L
                else -> {
                    val path = uri.path ?: return 0L
                    File(path).let { if (it.exists()) it.length() else 0L }
                }
            }
        } catch (_: Exception) { 0L }
    }

    /**
     * Uses 1024-based units with one decimal in the default locale; for example, 1536 bytes gives
     * 1536/1024 = 1.5, shown as "1.5 KB".
     */
    fun formatBytes(bytes: Long): String = when {
        bytes <= 0L               -> "0 B"
        bytes < 1_024L            -> "$bytes B"
        bytes < 1_048_576L        -> "%.1f KB".format(bytes / 1_024.0)
        bytes < 1_073_741_824L    -> "%.1f MB".format(bytes / 1_048_576.0)
        else                      -> "%.1f GB".format(bytes / 1_073_741_824.0)
    }
}
