/*
 * Drives the seed-phrase restore screen. Any edit to a word or to the backup file resets
 * validation to IDLE, and validate sets it to VALID or INVALID. restore validates first, reads the
 * chosen file on the IO dispatcher and hands its trimmed text, with the space-joined words, to
 * BackupManager. Any exception during restore is logged and turned into INVALID instead of being
 * thrown.
 */
package org.evvato.sync.ui.screens.auth

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.evvato.sync.crypto.backup.BackupManager

@HiltViewModel
class SeedPhraseViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val backupManager: BackupManager,
) : ViewModel() {

    private val _state = MutableStateFlow(SeedPhraseUiState())
    val state: StateFlow<SeedPhraseUiState> = _state.asStateFlow()

    fun updateWord(index: Int, value: String) {
        // update applies the change to the latest value in a retry loop, so edits to different
        // indices are not lost; an index outside the list throws.
        _state.update { s ->
            val newWords = s.words.toMutableList()
            newWords[index] = value
            s.copy(words = newWords, validation = SeedValidation.IDLE)
        }
    }

    fun setBackupFile(uri: Uri?, name: String?) {
        _state.update { it.copy(backupUri = uri, backupFileName = name, validation = SeedValidation.IDLE) }
    }

    fun validate() {
        val s = _state.value
        // Unlike canRestore, this also demands exactly twelve words, so a list of any other size
        // is INVALID even when every entry is filled.
        val wordsOk = s.words.size == 12 && s.words.all { it.isNotBlank() }
        val fileOk = s.backupUri != null
        _state.update {
            it.copy(validation = if (wordsOk && fileOk) SeedValidation.VALID else SeedValidation.INVALID)
        }
    }

    /** The backup file is decrypted with the twelve words, joined by spaces as the backup screen copies them. */
    fun restore(onRestored: () -> Unit) {
        // Validation runs first, so the check below sees a fresh result and an incomplete form is
        // left as INVALID in state.
        validate()
        val s = _state.value
        // s is read once here, so words or a file changed while the restore is running do not
        // alter what gets restored.
        val uri = s.backupUri ?: return
        if (s.validation != SeedValidation.VALID) return
        viewModelScope.launch {
            try {
                val text = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
                }
                // Each word is trimmed and joined with single spaces, and the file text is
                // trimmed, so stray spaces in a field or a trailing newline in the file are
                // removed before being passed on.
                backupManager.restoreFromBase64(text.trim(), s.words.joinToString(" ") { it.trim() })
                onRestored()
            } catch (e: Exception) {
                Log.e("SeedPhraseViewModel", "Restore failed", e)
                // A failed restore reuses the INVALID state, and the exception itself goes only to
                // the log.
                _state.update { it.copy(validation = SeedValidation.INVALID) }
            }
        }
    }
}
