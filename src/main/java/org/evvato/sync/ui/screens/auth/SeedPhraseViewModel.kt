package org.evvato.sync.ui.screens.auth

import android.net.Uri
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class SeedPhraseViewModel @Inject constructor() : ViewModel() {

    private val _state = MutableStateFlow(SeedPhraseUiState())
    val state: StateFlow<SeedPhraseUiState> = _state.asStateFlow()

    fun updateWord(index: Int, value: String) {
        _state.update { s ->
            val newWords = s.words.toMutableList()
            // An index outside 0 to 11 throws, because the list always holds twelve entries.
            newWords[index] = value
            // Any edit sends validation back to IDLE, so an earlier VALID never outlives a change.
            s.copy(words = newWords, validation = SeedValidation.IDLE)
        }
    }

    fun setBackupFile(uri: Uri?, name: String?) {
        // Clearing the file by passing null also resets validation.
        _state.update { it.copy(backupUri = uri, backupFileName = name, validation = SeedValidation.IDLE) }
    }

    fun validate() {
        val s = _state.value
        // The size check keeps a list of any other length from passing, even when all its words
        // are filled in.
        val wordsOk = s.words.size == 12 && s.words.all { it.isNotBlank() }
        val fileOk = s.backupUri != null
        _state.update {
            it.copy(validation = if (wordsOk && fileOk) SeedValidation.VALID else SeedValidation.INVALID)
        }
    }

    fun restore() {
    }
}
