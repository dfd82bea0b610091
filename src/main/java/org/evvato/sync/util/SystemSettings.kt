package org.evvato.sync.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

object SystemSettings {

    private const val TAG = "SystemSettings"

    /**
     * Opens the per-app exact alarm settings page so the user can grant
     * SCHEDULE_EXACT_ALARM. No-op on Android < 12.
     *
     * Tries ACTION_REQUEST_SCHEDULE_EXACT_ALARM with a package URI first and
     * falls back to APPLICATION_DETAILS_SETTINGS if that cannot be started.
     */
    fun openExactAlarmSettings(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return

        val pkgUri = Uri.parse("package:${context.packageName}")
        try {
            val primary = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkgUri).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(primary)
        } catch (e: Exception) {
            Log.w(TAG, "Direct ACTION_REQUEST_SCHEDULE_EXACT_ALARM failed, falling back to app details: ${e.message}")
            try {
                val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(fallback)
            } catch (e2: Exception) {
                Log.w(TAG, "App details Settings also unavailable: ${e2.message}")
            }
        }
    }
}
