/*
 * Reads a bitmap from a chosen URI and writes it into shared Compose state.
 */
package org.evvato.sync.ui.screens.group

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evvato.sync.ui.components.decodeBitmapWithExif

suspend fun loadGallerySource(
    context: Context,
    uri: Uri,
    pendingSource: MutableState<Bitmap?>,
) {
    // decodeBitmapWithExif runs on Dispatchers.IO; the caller suspends until it returns.
    val bmp = withContext(Dispatchers.IO) { decodeBitmapWithExif(context, uri) }
    // On a null result the state keeps its previous bitmap.
    if (bmp != null) pendingSource.value = bmp
}
