package org.evvato.sync.ui.screens.settings

/** Deletes stored voice attachments and their messages. */
internal suspend fun SettingsViewModel.wipeVoice() {
    // Voice notes reach attachment deletion under the "voice" type name.
    deleteAttachmentFiles("voice") // files first, then the messages
    storageRepository.deleteVoiceMessages()
}
