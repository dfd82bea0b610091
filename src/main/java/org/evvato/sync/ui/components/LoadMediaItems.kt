/*
 * Queries the device's external image collection through the content resolver and builds a
 * MediaItem from each row, most recently added first.
 */
package org.evvato.sync.ui.components

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore

internal fun loadMediaItems(context: Context): List<MediaItem> {
    val items = mutableListOf<MediaItem>()
    val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val projection = arrayOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.DATE_ADDED,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
    )
    val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
    // A null cursor leaves the list empty; use closes the cursor even if reading a row throws.
    context.contentResolver.query(collection, projection, null, null, sortOrder)?.use { cursor ->
        val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
        val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
        val typeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
        val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
        val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
        // Unlike the columns above, a missing bucket column does not throw: getColumnIndex gives
        // -1, and each item then gets a null bucketName.
        val bucketCol = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        while (cursor.moveToNext()) {
            val id = cursor.getLong(idCol)
            // The item URI is the collection URI with the row id appended; for example, id 42 ends
            // in /42.
            val uri = ContentUris.withAppendedId(collection, id)
            // A null display name falls back to image_<id>.jpg, and a null MIME type falls back to
            // image/jpeg.
            items.add(
                MediaItem(
                    id = id,
                    uri = uri,
                    name = cursor.getString(nameCol) ?: "image_$id.jpg",
                    mime = cursor.getString(typeCol) ?: "image/jpeg",
                    size = cursor.getLong(sizeCol),
                    dateAdded = cursor.getLong(dateCol),
                    bucketName = if (bucketCol >= 0) cursor.getString(bucketCol) else null,
                ),
            )
        }
    }
    return items
}
