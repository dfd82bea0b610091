package org.evvato.sync.telemetry

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Random id of this installation, made on first use and kept in its own preferences file.
 */
@Singleton
class InstallIdProvider @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    @Synchronized
    fun get(): String {
        val prefs = context.getSharedPreferences("telemetry_install", Context.MODE_PRIVATE)
        return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY, it).apply()
        }
    }

    private companion object {
        const val KEY = "install_id"
    }
}
