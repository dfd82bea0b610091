/*
 * Copies picked media into imageOutputDir with their orientation fixed, off the main thread, then
 * passes the resulting image attachments to a callback on the main thread.
 */
package org.evvato.sync.ui.screens.chat.components

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.ui.components.MediaItem
import org.evvato.sync.ui.components.copyAndFixOrientation

internal suspend fun prepareChatAttachments(
    items: List<MediaItem>,
    context: Context,
    imageOutputDir: File,
    onAttachmentsReady: (List<Attachment.Image>) -> Unit,
) {
    val attachments = withContext(Dispatchers.IO) {
        // Items beyond the tenth are dropped without notice, so 12 picks yield 10 attachments, in
        // the same order.
        items.take(10).map { item ->
            val fixedUri = copyAndFixOrientation(context, item.uri, imageOutputDir)
            Attachment.Image(item.mime, item.name, fixedUri.toString())
        }
    }
    withContext(Dispatchers.Main) {
        onAttachmentsReady(attachments)
    }
}
