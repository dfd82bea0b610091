/*
 * Saves each URL's image as a new JPEG under Pictures, then shows one download toast.
 */
package org.evvato.sync.ui.screens.group

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveImagesToGallery(urlsToSave: List<String>, context: Context) {
    urlsToSave.forEach { url ->
        runCatching {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                // Names come from the current millisecond, so two saves in the same millisecond
                // share a display name.
                put(MediaStore.MediaColumns.DISPLAY_NAME, "phantom_${System.currentTimeMillis()}.jpg")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Phantom")
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching
            val copied = runCatching {
                resolver.openOutputStream(uri)?.use { out ->
                    val input = when {
                        url.startsWith("content://") || url.startsWith("file://") ->
                            resolver.openInputStream(Uri.parse(url))
                        url.startsWith("http") ->
                            URL(url).openStream()
                        else -> null
                    }
                    input?.use { it.copyTo(out) }
                }
            }.getOrNull()
            if (copied == null) resolver.delete(uri, null, null)
        }
    }
    // The toast shows once after the loop, even if every URL failed or the list was empty.
    withContext(Dispatchers.Main) {
        showDownloadToastSimple(context)
    }
}
