package org.evvato.sync.ui.components

import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File

/**
 * Once CameraX has written the photo to [file], corrects its EXIF rotation,
 * recompresses the JPEG in place and reports the file's URI.
 */
internal class PhotoSavedCallback(
    private val file: File,
    private val onPhotoCaptured: (Uri) -> Unit
) : ImageCapture.OnImageSavedCallback {
    /**
     * Order matters: rotation is fixed and the JPEG rewritten before the URI is handed out, so the
     * receiver sees the final file.
     */
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        correctExifRotation(file)
        compressJpegInPlace(file)
        // The URI points at the same file that was edited in place.
        onPhotoCaptured(Uri.fromFile(file))
    }

    // Capture errors are ignored.
    override fun onError(exception: ImageCaptureException) {
    }
}
