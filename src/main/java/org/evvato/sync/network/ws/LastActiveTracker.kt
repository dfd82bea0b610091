package org.evvato.sync.network.ws

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.crypto.keystore.PhantomMasterKeys
import org.evvato.sync.crypto.keystore.SafeEncryptedPrefs

/**
 * Persists "last seen online" timestamp for the UI gap banner.
 */
@Singleton
class LastActiveTracker @Inject constructor(
    @ApplicationContext context: Context
) {
    companion object {
        private const val PREFS_FILE = "ws_liveness_prefs_v2"
        private const val KEY_LAST_ACTIVE = "last_active_at"
        /** Threshold below which the banner doesn't pop (one hour). */
        const val OFFLINE_BANNER_THRESHOLD_MS = 60L * 60L * 1_000L
    }

    /**
     * Lazy so the encrypted store and its master keys are only set up on first read or write, not
     * at injection time.
     */
    private val prefs: SharedPreferences by lazy {
        SafeEncryptedPrefs.create(
            context = context,
            prefsFileName = PREFS_FILE,
            masterKeyAlias = "phantom_ephemeral_mk",
            masterKeyAliasProvider = { PhantomMasterKeys.ephemeral(context) },
            fallbackKeyProviders = listOf { PhantomMasterKeys.identity(context) }
        )
    }

    /** Record that the user was just seen online. */
    fun touch() {
        // apply() writes asynchronously, so a crash right after touch() can lose the latest
        // timestamp.
        prefs.edit().putLong(KEY_LAST_ACTIVE, System.currentTimeMillis()).apply()
    }

    /**
     * Milliseconds since the last recorded activity, or null if never recorded.
     * A stored timestamp in the future (clock skew) yields 0.
     */
    fun gapMillis(): Long? {
        val ts = prefs.getLong(KEY_LAST_ACTIVE, 0L)
        // Zero is the default for a missing key, so zero or a negative stored value is treated as
        // never recorded.
        if (ts <= 0L) return null
        // Coerced so a stored time ahead of the current clock gives 0 instead of a negative gap.
        return (System.currentTimeMillis() - ts).coerceAtLeast(0L)
    }
}
