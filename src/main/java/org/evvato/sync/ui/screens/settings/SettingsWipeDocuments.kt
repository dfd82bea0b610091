package org.evvato.sync.ui.screens.settings

/** Deletes stored document attachments and their messages. */
internal suspend fun SettingsViewModel.wipeDocuments() {
    // Documents reach attachment deletion under the "document" type name.
    deleteAttachmentFiles("document") // files first, then the messages
    storageRepository.deleteDocumentMessages()
}
