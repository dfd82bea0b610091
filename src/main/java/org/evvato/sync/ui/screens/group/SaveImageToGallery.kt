/*
 * Copies one image, read from a content, file or http URL, into a new JPEG entry in the shared
 * Pictures collection, then shows the centred download toast on the main thread when it was saved.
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
        if (copyImageToGallery(context, url)) {
            withContext(Dispatchers.Main) {
                showDownloadToast(context)
            }
        }
    } catch (_: Exception) {
        // Ignore save failure
    }
}

/**
 * Copies one image into a new gallery entry. False when the media store returns no row or the
 * image can't be copied; an entry that was created is then removed again.
 */
internal fun copyImageToGallery(context: Context, url: String): Boolean = runCatching {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        // The millisecond timestamp makes display names differ between saves.
        put(MediaStore.MediaColumns.DISPLAY_NAME, "phantom_${System.currentTimeMillis()}.jpg")
        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Phantom")
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: return@runCatching false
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
    if (copied == null) resolver.delete(uri, null, null)
    copied != null
}.getOrDefault(false)
