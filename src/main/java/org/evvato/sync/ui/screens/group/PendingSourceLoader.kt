/*
 * Decodes an image picked by URI, applying its EXIF data, and publishes the bitmap into shared
 * Compose state. It must be called from a coroutine.
 */
package org.evvato.sync.ui.screens.group

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evvato.sync.ui.components.decodeBitmapWithExif

/**
 * Decodes a freshly-picked URI on the IO dispatcher into the `pendingSource` state.
 */
private class PendingSourceLoader(
    private val context: Context,
    private val uri: Uri,
    private val pendingSource: MutableState<Bitmap?>,
) {
    suspend operator fun invoke() {
        // The caller suspends until decoding ends, and the state is written back on the caller's
        // context.
        val bmp = withContext(Dispatchers.IO) { decodeBitmapWithExif(context, uri) }
        // A failed decode keeps the previous bitmap instead of clearing it.
        if (bmp != null) pendingSource.value = bmp
    }
}
