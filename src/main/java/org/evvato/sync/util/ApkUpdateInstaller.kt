package org.evvato.sync.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * In-app APK updater — downloads an APK from a URL and hands it to the
 * system installer.
 *
 * Flow:
 *   1. [download] streams the APK to `filesDir/share/phantom-update.apk`.
 *   2. [launchInstall] fires an [Intent.ACTION_VIEW] to the system installer.
 */
object ApkUpdateInstaller {

    private const val TAG = "ApkUpdateInstaller"
    private const val MIME_APK = "application/vnd.android.package-archive"
    private const val DOWNLOAD_DIR = "share"
    private const val APK_NAME = "phantom-update.apk"

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * True if the user has allowed this app to request package installs.
     * False means the "Install unknown apps" Settings screen must be shown first.
     */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * Intent for the per-package "Install unknown apps" settings page so the
     * user can enable it.
     */
    fun unknownSourcesIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Download the APK from [url] and write it to a fixed staging path.
     * Progress is reported back via [onProgress] (percent 0..100) when the
     * content length is known. Returns the staged file, or null on failure.
     *
     * Runs on the IO dispatcher.
     */
    suspend fun download(
        context: Context,
        url: String,
        onProgress: (Int) -> Unit,
    ): File? = withContext(Dispatchers.IO) {
        try {
            val dir = File(context.filesDir, DOWNLOAD_DIR).apply { if (!exists()) mkdirs() }
            val out = File(dir, APK_NAME)

            val request = Request.Builder().url(url).build()
            httpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "download HTTP ${resp.code}")
                    return@withContext null
                }
                val body = resp.body ?: return@withContext null
                val total = body.contentLength()
                body.byteStream().use { input ->
                    FileOutputStream(out).use { output ->
                        val buf = ByteArray(64 * 1024)
                        var downloaded = 0L
                        var lastPct = -1
                        while (true) {
                            val n = input.read(buf)
                            if (n == -1) break
                            output.write(buf, 0, n)
                            downloaded += n
                            if (total > 0) {
                                val pct = ((downloaded * 100) / total).toInt().coerceIn(0, 100)
                                if (pct != lastPct) {
                                    lastPct = pct
                                    onProgress(pct)
                                }
                            }
                        }
                    }
                }
                out
            }
        } catch (e: Exception) {
            Log.e(TAG, "download failed", e)
            null
        }
    }

    /**
     * Hand the staged APK to the system installer. The APK is exposed
     * through our own [FileProvider] as a content:// URI.
     */
    fun launchInstall(context: Context, apk: File) {
        val uri: Uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apk,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, MIME_APK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
