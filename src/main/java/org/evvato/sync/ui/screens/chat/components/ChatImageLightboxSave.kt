/*
 * Saves an image given as a content, file or http URL into the shared MediaStore images
 * collection. The insert and copy run on the IO dispatcher, and the code switches to the main
 * thread only to show toasts. An empty gallery entry is inserted first and then filled from the
 * source. After that, a centered toast confirms the save.
 */
package org.evvato.sync.ui.screens.chat.components

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.widget.Toast
import java.net.URL
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evvato.sync.R

internal suspend fun saveImageToGallery(
    context: Context,
    imageUrl: String,
) {
    withContext(Dispatchers.IO) {
        // Any exception from the insert, the streams or the download is caught here, so the caller
        // never sees a failure; an error toast appears instead of the download toast.
        runCatching {
            val resolver = context.contentResolver
            // The millisecond timestamp gives each save its own name, such as
            // phantom_<millis>.jpg.
            val fileName = "phantom_${System.currentTimeMillis()}.jpg"

            val contentValues = android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // The MIME type is always JPEG, whatever format the source bytes are in.
                put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Phantom")
            }

            val uri = resolver.insert(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            )

            // When the insert returns null, nothing is written and no toast of either kind is
            // shown.
            uri?.let { targetUri ->
                try {
                resolver.openOutputStream(targetUri)?.use { output ->
                    // Local images are read through the resolver, remote ones are downloaded.
                    when {
                        imageUrl.startsWith("content://") || imageUrl.startsWith("file://") -> {
                            resolver.openInputStream(Uri.parse(imageUrl))?.use { input ->
                                input.copyTo(output)
                            }
                        }

                        imageUrl.startsWith("http") -> {
                            URL(imageUrl).openStream().use { input ->
                                input.copyTo(output)
                            }
                        }
                    }
                }
                } catch (e: Exception) {
                    // Remove the incomplete entry so it does not stay in the gallery.
                    runCatching { resolver.delete(targetUri, null, null) }
                    // Rethrowing passes the failure on to onFailure below, which shows the error
                    // toast.
                    throw e
                }

                // Toasts must be created and shown on the main thread, so the code switches back
                // from IO here.
                withContext(Dispatchers.Main) {
                    val toast = Toast.makeText(
                        context,
                        R.string.viewer_download,
                        Toast.LENGTH_SHORT
                    )
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
        }.onFailure {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
