package org.evvato.sync.ui.screens.settings

/** Deletes stored image attachments and their messages. */
internal suspend fun SettingsViewModel.wipeImages() {
    // Images reach attachment deletion under the "image" type name.
    deleteAttachmentFiles("image") // files first, then the messages
    storageRepository.deleteImageMessages()
}
