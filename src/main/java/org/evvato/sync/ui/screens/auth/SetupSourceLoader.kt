/*
 * Decodes a setup image URI into a Bitmap with decodeBitmapWithExif on the IO dispatcher, then
 * publishes it through a Compose MutableState.
 */
package org.evvato.sync.ui.screens.auth

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evvato.sync.ui.components.decodeBitmapWithExif

internal suspend fun decodeSetupSourceBitmap(context: Context, uri: Uri): Bitmap? =
    decodeBitmapWithExif(context, uri)

/**
 * A null decode result skips the assignment entirely, so any earlier bitmap in pendingSource stays
 * in place.
 */
internal suspend fun loadSetupSource(
    context: Context,
    uri: Uri,
    pendingSource: MutableState<Bitmap?>
) {
    // Декодируем на IO, состояние обновляем в вызывающем контексте
    withContext(Dispatchers.IO) {
        decodeSetupSourceBitmap(context, uri)
    }?.let { pendingSource.value = it }
}
