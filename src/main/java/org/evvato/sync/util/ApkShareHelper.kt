package org.evvato.sync.util

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Helpers for the "Share APK" feature.
 *
 * Resolves the running APK's on-disk path via `applicationInfo.sourceDir`,
 * copies it into the app-private `filesDir/share/` dir, and hands it to
 * `FileProvider` so the share sheet can pass a `content://` URI to the
 * target app.
 */
object ApkShareHelper {

    private const val TAG = "ApkShareHelper"
    private const val SHARE_DIR = "share"
    private const val MIME_APK = "application/vnd.android.package-archive"

    private fun shareFile(context: Context): File {
        val dir = File(context.filesDir, SHARE_DIR)
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "PHANTOM-MES-20_06_19_46.apk")
    }

    /**
     * Copy the running APK into the app's private `filesDir/share/` dir and
     * return the resulting file, or `null` if the source APK is not readable
     * or copying fails. Runs on the IO dispatcher.
     *
     * The copy is redone when the cached file is missing or its size differs
     * from the source. Older dated builds in the share dir are purged first.
     */
    suspend fun prepare(context: Context): File? = withContext(Dispatchers.IO) {
        try {
            val source = File(context.applicationInfo.sourceDir)
            if (!source.exists() || !source.canRead()) {
                Log.w(TAG, "sourceDir unavailable: $source")
                return@withContext null
            }

            val target = shareFile(context)

            // Wipe stale dated builds before we copy the new one in.
            target.parentFile?.listFiles()?.forEach { old ->
                if (old != target && (old.name.endsWith(".apk") && (old.name.startsWith("PHANTOM-MES-") || old.name.startsWith("phantom-v")))) {
                    old.delete()
                }
            }

            val stale = !target.exists() || target.length() != source.length()
            if (stale) {
                source.copyTo(target, overwrite = true)
                Log.d(TAG, "APK copied to ${target.absolutePath} (${target.length()} bytes)")
            }
            target
        } catch (e: Exception) {
            Log.e(TAG, "Failed to prepare APK for share", e)
            null
        }
    }

    /**
     * Build an [Intent.ACTION_SEND] intent carrying a `FileProvider` URI,
     * ready to hand to [Intent.createChooser]. Grants read permission to
     * whichever target app the user picks, and adds a subject and text
     * naming the build.
     */
    fun buildShareIntent(context: Context, file: File): Intent {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        return Intent(Intent.ACTION_SEND).apply {
            type = MIME_APK
            putExtra(Intent.EXTRA_STREAM, uri)
            val stamp = "20_06_19_46"
            putExtra(Intent.EXTRA_SUBJECT, "PHANTOM-MES-$stamp")
            putExtra(Intent.EXTRA_TEXT, "PHANTOM Messenger build $stamp (v20.06.26-19:46)")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
