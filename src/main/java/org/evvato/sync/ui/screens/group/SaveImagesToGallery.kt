/*
 * Saves each URL's image as a new JPEG under Pictures, then shows one download toast.
 */
package org.evvato.sync.ui.screens.group

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveImagesToGallery(urlsToSave: List<String>, context: Context) {
    urlsToSave.forEach { url -> copyImageToGallery(context, url) }
    // The toast shows once after the loop, even if every URL failed or the list was empty.
    withContext(Dispatchers.Main) {
        showDownloadToastSimple(context)
    }
}
