package org.evvato.sync.security

import android.os.Build
import java.io.File

/** Best-effort signs that the device is rooted: a test-keys build or an su binary on a usual path. */
object RootDetector {
    private val suPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
        "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/app/Superuser.apk",
    )

    fun isSuspicious(): Boolean =
        Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
}
