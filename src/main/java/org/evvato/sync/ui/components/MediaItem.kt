package org.evvato.sync.ui.components

import android.net.Uri

/** One media entry. */
data class MediaItem(
    val id: Long,
    val uri: Uri,
    val name: String,
    val mime: String,
    val size: Long,
    val dateAdded: Long,
    /** Album/folder label; null when not applicable. */
    val bucketName: String? = null,
    val mediaType: MediaType = MediaType.IMAGE,
    /** Play length of a video; 0 for images. */
    val durationMs: Long = 0,
)
