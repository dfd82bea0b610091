package org.evvato.sync.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

/** Scales [b] down so its longer edge is at most [maxDim]; a bitmap already within it is returned as is. */
fun capBitmap(b: Bitmap, maxDim: Int): Bitmap {
    val long = max(b.width, b.height)
    if (long <= maxDim) return b
    val f = maxDim.toFloat() / long
    return Bitmap.createScaledBitmap(b, (b.width * f).roundToInt().coerceAtLeast(1), (b.height * f).roundToInt().coerceAtLeast(1), true)
}

/** The rotation and mirroring an EXIF orientation tag asks for. */
private fun exifMatrix(orientation: Int): Matrix? = Matrix().apply {
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> { postRotate(90f); postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSVERSE -> { postRotate(270f); postScale(-1f, 1f) }
        else -> return null
    }
}

private fun Bitmap.oriented(orientation: Int): Bitmap =
    exifMatrix(orientation)?.let { Bitmap.createBitmap(this, 0, 0, width, height, it, true) } ?: this

/**
 * Decodes [uri] upright (EXIF orientation applied), subsampled so the longer edge ends near
 * [maxDim]; null when the stream can't be opened or decoded.
 */
fun decodeBitmapWithExif(context: Context, uri: Uri, maxDim: Int = 4096): Bitmap? = runCatching {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2
    val bmp = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return null
    val orientation = resolver.openInputStream(uri)?.use {
        ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    } ?: ExifInterface.ORIENTATION_NORMAL
    capBitmap(bmp.oriented(orientation), maxDim)
}.getOrNull()

/** Copies the image at [uri] into [dir] as an upright JPEG and returns the copy's file URI. */
fun copyAndFixOrientation(context: Context, uri: Uri, dir: File): Uri {
    dir.mkdirs()
    val out = File(dir, "img_${System.currentTimeMillis()}.jpg")
    val bmp = decodeBitmapWithExif(context, uri) ?: error("cannot decode $uri")
    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return Uri.fromFile(out)
}

/** Rewrites the JPEG [file] upright, so viewers that ignore EXIF show it the right way. */
internal fun correctExifRotation(file: File) {
    val orientation = ExifInterface(file).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    if (exifMatrix(orientation) == null) return
    val bmp = BitmapFactory.decodeFile(file.path) ?: return
    file.outputStream().use { bmp.oriented(orientation).compress(Bitmap.CompressFormat.JPEG, 95, it) }
}

/** Recompresses the JPEG [file] in place, capped to the photo output size. */
internal fun compressJpegInPlace(file: File) {
    val bmp = BitmapFactory.decodeFile(file.path) ?: return
    file.outputStream().use { capBitmap(bmp, EditorOutputCap.PHOTO_MAX_DIM).compress(Bitmap.CompressFormat.JPEG, 85, it) }
}
