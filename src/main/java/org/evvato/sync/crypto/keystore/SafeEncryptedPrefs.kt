package org.evvato.sync.crypto.keystore

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Opens EncryptedSharedPreferences without ever wiping them: the primary master key first, then
 * (with [strongBoxFallback]) a key under the same alias without StrongBox, then each fallback key.
 * When none opens the file, throws [StorageRecoveryDeferredException] and leaves the file alone.
 */
object SafeEncryptedPrefs {
    private const val TAG = "SafeEncryptedPrefs"

    fun create(
        context: Context,
        prefsFileName: String,
        masterKeyAlias: String,
        masterKeyAliasProvider: () -> MasterKey,
        fallbackKeyProviders: List<() -> MasterKey>,
        strongBoxFallback: Boolean = false,
    ): SharedPreferences {
        val candidates = buildList {
            add(masterKeyAliasProvider)
            if (strongBoxFallback) add { PhantomMasterKeys.build(context, masterKeyAlias, strongBox = false) }
            addAll(fallbackKeyProviders)
        }
        var last: Throwable? = null
        for (provider in candidates) {
            try {
                return EncryptedSharedPreferences.create(
                    context,
                    prefsFileName,
                    provider(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (t: Throwable) {
                if (t is Error) throw t
                Log.w(TAG, "$prefsFileName: master key attempt failed (${t.javaClass.simpleName})")
                last = t
            }
        }
        throw StorageRecoveryDeferredException("$prefsFileName cannot be opened with $masterKeyAlias or its fallbacks", last)
    }
}
