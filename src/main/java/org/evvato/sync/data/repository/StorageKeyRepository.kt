package org.evvato.sync.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.crypto.keystore.PhantomMasterKeys
import org.evvato.sync.crypto.keystore.SafeEncryptedPrefs

/**
 * Manages the SQLCipher passphrase (`db_ek`) for the app database.
 *
 * The passphrase is a 32-byte random value minted on first access and stored
 * in encrypted SharedPreferences under a dedicated storage master key.
 *
 * Migration path for older installs: the legacy `db_ek` held by
 * [AuthRepository] is cleared only after the copy in the dedicated store has
 * been written and read back. If no key can be found but `sync.db` already
 * exists, no new passphrase is minted, since that would orphan the encrypted
 * database.
 */
@Singleton
class StorageKeyRepository @Inject constructor(
	@ApplicationContext private val context: Context,
	private val authRepository: AuthRepository,
) {
	/**
	 * Lazy so the encrypted prefs and master key are only built on first use of the passphrase.
	 */
	private val prefs: SharedPreferences by lazy {
		// Dedicated storage master key, with the identity master key as fallback.
		SafeEncryptedPrefs.create(
			context,
			prefsFileName = PREFS_FILE,
			masterKeyAlias = "phantom_storage_mk",
			masterKeyAliasProvider = { PhantomMasterKeys.storage(context) },
			fallbackKeyProviders = listOf { PhantomMasterKeys.identity(context) },
			strongBoxFallback = true,
		)
	}

	/**
	 * Returns the SQLCipher passphrase for this install, creating one on first
	 * access.
	 *
	 * Behaviour matrix:
	 * - dedicated prefs have the key → return it.
	 * - dedicated prefs empty, legacy auth-prefs copy present → migrate it
	 *   across (write and read back under the new key) and clear the legacy slot.
	 * - both empty AND sync.db already exists → throw [IllegalStateException]
	 *   rather than minting a new passphrase that would orphan the encrypted DB.
	 * - both empty AND sync.db does not exist (fresh install) → mint a new
	 *   32-byte random passphrase and persist it.
	 */
	fun getDatabaseKey(): ByteArray {
		// Existing install with the new prefs file.
		prefs.getString(KEY_DB_KEY, null)?.let { return Base64.decode(it, Base64.NO_WRAP) }

		// Migration path: legacy db_ek still held by AuthRepository. If there is
		// none, the logic below mints or refuses based solely on whether
		// sync.db exists.
		val legacy = authRepository.peekLegacyDatabaseKey()
		if (legacy != null) {
			// commit() is synchronous and returns the actual write outcome, so we
			// can read back under the new alias before deleting the legacy slot.
			// We refuse to clear the legacy source unless the dedicated key is
			// observably persisted — otherwise a silent failure here would lose
			// the only copy of the SQLCipher passphrase.
			val encoded = Base64.encodeToString(legacy, Base64.NO_WRAP)
			// Stored Base64 with NO_WRAP so the same string round-trips through decode and the
			// readback comparison.
			val written = prefs.edit().putString(KEY_DB_KEY, encoded).commit()
			if (!written) {
				Log.e(TAG, "Failed to persist migrated db_ek -- keeping legacy copy")
				// The legacy slot is left intact, so the migration is retried on the next call.
				return legacy
			}
			// A successful commit alone is not trusted; the stored string must equal what was
			// written before the legacy copy may go.
			if (prefs.getString(KEY_DB_KEY, null) != encoded) {
				Log.e(TAG, "Readback of migrated db_ek mismatched -- keeping legacy copy")
				return legacy
			}
			// Cleared only after both the commit and the readback succeeded, so at least one
			// readable copy exists at every step.
			authRepository.clearLegacyDatabaseKey()
			Log.i(TAG, "Migrated db_ek to dedicated storage master key")
			return legacy
		}

		// Legacy key is unavailable AND the dedicated store has nothing. If the
		// encrypted database file already exists on disk, we cannot open it
		// without the original passphrase — minting a new one would silently
		// orphan the DB. Refuse instead.
		if (context.getDatabasePath("sync.db").exists()) {
			// Minting here would make the existing encrypted file unreadable, so failing loudly is
			// preferred.
			Log.e(TAG, "db_ek missing but sync.db exists -- refusing to mint a new passphrase (would orphan the DB)")
			throw IllegalStateException("SQLCipher passphrase lost while encrypted database still exists")
		}

		// Fresh install only: no dedicated key, no legacy key and no sync.db, so a new passphrase
		// cannot orphan existing data.
		val key = ByteArray(32)
		SecureRandom().nextBytes(key)
		val ok = prefs.edit().putString(KEY_DB_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit()
		// The key is still returned so this launch can open the new database, but if the write
		// failed the next call finds no key and, once sync.db exists, throws.
		if (!ok) Log.e(TAG, "Failed to persist fresh db_ek -- app state corrupted")
		return key
	}

	/** Removes the dedicated storage passphrase. */
	fun wipe() {
		// apply() is asynchronous and its outcome is not checked, unlike the commit() calls used
		// when writing the key.
		prefs.edit().remove(KEY_DB_KEY).apply()
	}

	companion object {
		private const val TAG = "StorageKeyRepo"
		private const val PREFS_FILE = "storage_prefs"
		private const val KEY_DB_KEY = "db_ek"
	}
}
