/*
 * Writes an edited bitmap into the app cache as a JPEG at quality 90, swaps it in for the pending
 * attachment that has the original URI, then resets the adjustment state.
 */
package org.evvato.sync.ui.screens.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.ui.components.AdjustValues
import org.evvato.sync.ui.components.EditorOutputCap
import org.evvato.sync.ui.components.capBitmap

internal suspend fun editedImageAttach(
    baked: Bitmap,
    context: Context,
    viewModel: DialogViewModel,
    origUri: String,
    pendingAdjust: MutableState<AdjustValues?>
) {
    // Cap at 1920px before compressing
    val capped = capBitmap(baked, EditorOutputCap.PHOTO_MAX_DIM)
    // The millisecond timestamp gives each save its own file name, which also becomes the
    // attachment's name.
    val editedFile = File(context.cacheDir, "edited_${System.currentTimeMillis()}.jpg")
    // The file is written on the IO dispatcher, off the caller's context.
    withContext(Dispatchers.IO) {
        editedFile.outputStream().use { out ->
            capped.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
    }
    // The dataUri is the cached file's own file URI.
    val editedAttach = Attachment.Image(
        mime = "image/jpeg",
        name = editedFile.name,
        dataUri = editedFile.toURI().toString()
    )
    // Replace the pending attachment that has the original URI
    viewModel.replacePendingAttachmentByUri(origUri, editedAttach)
    // This runs only after the replacement, so the next edit starts from a fresh default
    // AdjustValues.
    pendingAdjust.value = AdjustValues()
}
