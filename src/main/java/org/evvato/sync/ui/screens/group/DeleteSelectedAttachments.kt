/*
 * Asks the view model to remove each selected photo URL from the given message, one call per URL.
 */
package org.evvato.sync.ui.screens.group

import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.ui.screens.chat.components.PhotoSelectionState

internal fun deleteSelectedAttachments(
    photoSel: PhotoSelectionState,
    viewModel: GroupDialogViewModel,
    msg: GroupMessage,
) {
    photoSel.selectedUrls.forEach { url ->
        viewModel.deleteAttachmentFromMessage(msg.id, url)
    }
}
