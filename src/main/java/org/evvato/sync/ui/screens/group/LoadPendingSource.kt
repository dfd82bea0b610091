/*
 * Decodes an image from a URI off the calling thread and stores the bitmap in a Compose state
 * holder.
 */
package org.evvato.sync.ui.screens.group

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evvato.sync.ui.components.decodeBitmapWithExif

suspend fun loadPendingSource(
    context: Context,
    uri: Uri,
    pendingSource: MutableState<Bitmap?>,
) {
    // The decode runs on the IO dispatcher, and the function suspends until it finishes.
    val bmp = withContext(Dispatchers.IO) { decodeBitmapWithExif(context, uri) }
    // A null decode result leaves any earlier bitmap unchanged.
    if (bmp != null) pendingSource.value = bmp
}
