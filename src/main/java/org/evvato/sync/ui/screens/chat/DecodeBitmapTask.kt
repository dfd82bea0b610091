/*
 * Decodes a bitmap from the given Uri through decodeBitmapWithExif, passing the fixed value 2048;
 * the Uri must be non-null when run is called.
 */
package org.evvato.sync.ui.screens.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import org.evvato.sync.ui.components.decodeBitmapWithExif

internal class DecodeBitmapTask(
    private val context: Context,
    private val parsed: Uri?,
) {
    suspend fun run(): Bitmap? =
        decodeBitmapWithExif(context, parsed!!, 2048)
}
