package org.evvato.sync.ui.screens.settings

/** Closes the database before a local wipe. */
internal fun SettingsViewModel.wipeLocalData() {
    // Only closes the database; nothing is deleted by this call itself.
    databaseRepository.closeForWipe()
}
