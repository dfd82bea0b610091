/*
 * Decodes the image at a URI on the IO dispatcher and, when decoding yields a bitmap, stores it in
 * a Compose state.
 */
package org.evvato.sync.ui.screens.settings.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evvato.sync.ui.components.decodeBitmapWithExif

suspend fun loadGalleryBitmap(
    context: Context,
    uri: Uri,
    pendingSource: MutableState<Bitmap?>
) {
    val bmp = withContext(Dispatchers.IO) { decodeBitmapWithExif(context, uri) }
    // A null result leaves any bitmap already held in the state unchanged instead of clearing it.
    if (bmp != null) pendingSource.value = bmp
}
