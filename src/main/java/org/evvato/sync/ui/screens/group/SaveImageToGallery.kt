/*
 * Copies one image, read from a content, file or http URL, into a new JPEG entry in the shared
 * Pictures collection, then shows the centred download toast on the main thread.
 */
package org.evvato.sync.ui.screens.group

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveImageToGallery(context: Context, url: String) {
    try {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            // The millisecond timestamp makes display names differ between saves.
            put(MediaStore.MediaColumns.DISPLAY_NAME, "phantom_${System.currentTimeMillis()}.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Phantom")
        }
        // If the media store returns no row, nothing is written and no toast appears.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
        val copied = runCatching {
            resolver.openOutputStream(uri)?.use { out ->
                val input = when {
                    url.startsWith("content://") || url.startsWith("file://") ->
                        resolver.openInputStream(Uri.parse(url))
                    // Other URLs copy no bytes, and the entry is removed below.
                    url.startsWith("http") ->
                        URL(url).openStream()
                    else -> null
                }
                input?.use { it.copyTo(out) }
            }
        }.getOrNull()
        if (copied == null) {
            resolver.delete(uri, null, null)
            return
        }
        withContext(Dispatchers.Main) {
            showDownloadToast(context)
        }
    } catch (_: Exception) {
        // Ignore save failure
    }
}
