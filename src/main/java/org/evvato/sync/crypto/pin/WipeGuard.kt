package org.evvato.sync.crypto.pin

import android.content.Context
import android.util.Log

import java.io.File
import java.security.KeyStore

private const val TAG = "WipeGuard"

/**
 * Protects against interrupted emergency wipes.
 *
 * A wipe deletes database, keys and prefs one by one. If the app is killed
 * mid-wipe, some data may survive while the Keystore master key is already gone.
 *
 * Solution:
 * 1. Before wipe starts → markPending() writes a flag to plain SharedPreferences.
 * 2. After wipe completes successfully → clearPending() removes the flag.
 * 3. On next app boot → completeIfPending() checks the flag and, if set,
 *    deletes ALL remaining data silently and clears the flag.
 *
 * completeIfPending() has to run before any encrypted storage is opened.
 */
object WipeGuard {

    private const val PREFS_NAME = "wipe_guard"
    private const val KEY_PENDING = "pending"

    // Known alias names for the Keystore master keys.
    private val MASTER_KEY_ALIASES = listOf(
        "_androidx_security_master_key_",
        "phantom_storage_mk",
        "phantom_ephemeral_mk"
    )

    /**
     * Mark a wipe as pending. Call this BEFORE the first deletion step.
     * Uses `commit()` (synchronous) to guarantee the flag is written
     * before any crypto materials are destroyed.
     */
    fun markPending(context: Context) {
        // commit() blocks until the flag is on disk; apply() could lose it if the process dies
        // during the wipe.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PENDING, true)
            .commit()
        Log.w(TAG, "Wipe marked as pending")
    }

    /**
     * Clear the pending flag. Call this AFTER the wipe finishes successfully.
     * If this is never called (e.g. kill during wipe), completeIfPending()
     * will finish the job on next boot.
     */
    fun clearPending(context: Context) {
        // Called only after every deletion step, so a kill at any earlier point leaves the flag
        // set for the next boot.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING)
            .commit()
        Log.d(TAG, "Wipe flag cleared")
    }

    // ── Boot-crash counter ──
    // Tracks how many consecutive boots crashed.
    private const val KEY_BOOT_CRASHES = "boot_crashes"
    const val MAX_BOOT_CRASHES = 5

    /**
     * Increments the boot-crash counter and returns the new count.
     *
     * Uses commit() (synchronous disk flush) because this runs when the
     * process may be about to die — async apply() would lose the increment.
     */
    fun recordBootCrash(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as 0, so the first recorded crash returns 1.
        val count = prefs.getInt(KEY_BOOT_CRASHES, 0) + 1
        prefs.edit().putInt(KEY_BOOT_CRASHES, count).commit()
        return count
    }

    /**
     * Resets the boot-crash counter to 0.
     */
    fun clearBootCrashCount(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_BOOT_CRASHES)
            .commit()
    }

    /** Check if a wipe was interrupted (flag still set). */
    fun isPending(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_PENDING, false)
    }

    /**
     * If a wipe was interrupted, complete the deletion NOW — before any
     * encrypted storage is opened. Silently deletes all remaining data.
     */
    fun completeIfPending(context: Context) {
        // The flag is the only trigger; without it every boot skips straight through, so
        // markPending must have committed before any deletion began.
        if (!isPending(context)) return

        Log.w(TAG, "INTERRUPTED WIPE DETECTED — completing emergency cleanup")

        // 1. Database files
        try {
            context.deleteDatabase("sync.db")
            Log.d(TAG, "Database deleted")
        } catch (e: Exception) {
            Log.e(TAG, "DB delete failed: ${e.message}")
        }

        // 2. Keystore: remove ALL known master keys
        try {
            // load(null) is how the AndroidKeyStore provider is initialised; it takes no stream or
            // password.
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // Only these aliases are removed; a master key under any other alias survives this
            // cleanup.
            for (alias in MASTER_KEY_ALIASES) {
                if (ks.containsAlias(alias)) {
                    ks.deleteEntry(alias)
                    Log.d(TAG, "Keystore master key destroyed: $alias")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Keystore wipe failed: ${e.message}")
        }

        // 3. SharedPreferences (all files)
        try {
            // Prefs files are removed from disk directly because encrypted prefs may not open once
            // their master key is gone.
            val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
            if (prefsDir.exists()) {
                prefsDir.listFiles()?.forEach { file ->
                    // Keep wipe_guard.xml so we know wipe is done
                    if (!file.name.startsWith("wipe_guard")) {
                        file.delete()
                    }
                }
                Log.d(TAG, "SharedPreferences files deleted")
            }
        } catch (e: Exception) {
            Log.e(TAG, "SharedPrefs delete failed: ${e.message}")
        }

        // 4. DataStore files
        try {
            val dsDir = File(context.filesDir, "datastore")
            if (dsDir.exists()) {
                // Only the top level is listed; File.delete() fails on a non-empty subdirectory
                // and leaves it in place.
                dsDir.listFiles()?.forEach { it.delete() }
                Log.d(TAG, "DataStore files deleted")
            }
        } catch (e: Exception) {
            Log.e(TAG, "DataStore delete failed: ${e.message}")
        }

        // 5. Attachments directory (files only)
        try {
            val attachDir = File(context.filesDir, "attachments")
            if (attachDir.exists()) {
                // Bottom-up walk with files only: directories stay behind, empty, and nothing is
                // deleted recursively by directory.
                attachDir.walkBottomUp().forEach { if (it.isFile) it.delete() }
                Log.d(TAG, "Attachments deleted")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Attachments delete failed: ${e.message}")
        }

        // 6. Cache (files only)
        try {
            // Each step has its own try, so a failure here still lets the flag be cleared and the
            // boot continue.
            context.cacheDir.walkBottomUp().forEach { if (it.isFile) it.delete() }
            Log.d(TAG, "Cache cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Cache clear failed: ${e.message}")
        }

        // Clear the flag — cleanup complete
        clearPending(context)
        Log.w(TAG, "EMERGENCY CLEANUP COMPLETE — app will start fresh")
    }
}
