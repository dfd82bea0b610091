package org.evvato.sync.ui.screens.contact

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evvato.sync.ui.components.decodeBitmapWithExif

private suspend fun loadPendingSource(
    context: Context,
    uri: Uri,
    pendingSource: MutableState<Bitmap?>
) {
    // Decoding runs on the IO dispatcher and the state is written after returning to the caller's
    // context.
    val bmp = withContext(Dispatchers.IO) {
        decodeBitmapWithExif(context, uri)
    }
    // A failed decode (null) leaves the previous bitmap in place, so a bad pick never clears an
    // already chosen image.
    if (bmp != null) pendingSource.value = bmp
}

private suspend fun loadGallerySource(
    context: Context,
    uri: Uri,
    pendingSource: MutableState<Bitmap?>
) {
    val bmp = withContext(Dispatchers.IO) {
        decodeBitmapWithExif(context, uri)
    }
    if (bmp != null) pendingSource.value = bmp
}
