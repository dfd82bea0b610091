/*
 * Restore-screen state: canRestore needs every word to be non-blank and a backup URI to be chosen.
 */
package org.evvato.sync.ui.screens.auth

import android.net.Uri

data class SeedPhraseUiState(
    val words: List<String> = List(12) { "" },
    val backupUri: Uri? = null,
    val backupFileName: String? = null,
    val validation: SeedValidation = SeedValidation.IDLE,
) {
    val canRestore: Boolean
        get() = words.all { it.isNotBlank() } && backupUri != null
}
