/*
 * Copies at most ten picked media items into the output directory with orientation corrected,
 * wraps each as an image attachment, then hands the list to the view model.
 */
package org.evvato.sync.ui.screens.group

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.ui.components.MediaItem
import org.evvato.sync.ui.components.copyAndFixOrientation

internal suspend fun copyPendingAttachments(
    items: List<MediaItem>,
    context: Context,
    imageOutputDir: File,
    viewModel: GroupDialogViewModel
) {
    // Items past the tenth are dropped; an empty selection still sets an empty list.
    val attachments = items.take(10).map { item ->
        val fixedUri = copyAndFixOrientation(context, item.uri, imageOutputDir)

        Attachment.Image(
            item.mime,
            item.name,
            fixedUri.toString()
        )
    }

    // The view model is updated only on the main dispatcher.
    withContext(Dispatchers.Main) {
        viewModel.setPendingAttachments(attachments)
    }
}
