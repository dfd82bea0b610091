/*
 * Decodes an image picked from the gallery into a Bitmap, using decodeBitmapWithExif on the IO
 * dispatcher, and stores the result in a Compose state holder.
 */
package org.evvato.sync.ui.screens.auth

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evvato.sync.ui.components.decodeBitmapWithExif

internal suspend fun decodeGallerySourceBitmap(context: Context, uri: Uri): Bitmap? =
    decodeBitmapWithExif(context, uri)

/**
 * If decoding yields null, pendingSource is left unchanged, so a failed pick keeps whatever bitmap
 * was loaded before.
 */
internal suspend fun loadGallerySource(
    context: Context,
    uri: Uri,
    pendingSource: MutableState<Bitmap?>
) {
    // Декодируем на IO, состояние обновляем в вызывающем контексте
    withContext(Dispatchers.IO) {
        decodeGallerySourceBitmap(context, uri)
    }?.let { pendingSource.value = it }
}
