/*
 * Keeps account state in the SharedPreferences returned by SafeEncryptedPrefs.create: the auth
 * token, identity and pre-key counters, PIN salts and hashes for each slot with their slot map,
 * legacy PIN fields and a legacy database key. The preferences object is built on first property
 * access, so constructing the repository does no preference I/O. Most setters write through their
 * own editor, while commitPinSlots puts every slot and the map into one commit. The invite code
 * and pending registration are kept only in memory.
 */
package org.evvato.sync.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.crypto.keystore.PhantomMasterKeys
import org.evvato.sync.crypto.keystore.SafeEncryptedPrefs

@Singleton
class AuthRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * The lazy delegate is synchronized by default, so threads that read at the same time on first
     * use all get one instance.
     */
    private val prefs: SharedPreferences by lazy {
        SafeEncryptedPrefs.create(
            context,
            "auth_prefs",
            "_androidx_security_master_key_",
            { PhantomMasterKeys.identity(context) },
            emptyList(),
            true
        )
    }

    /**
     * Setting null removes the key, because SharedPreferences treats putString with a null value
     * as a removal; commit writes synchronously before it returns.
     */
    var authToken: String?
        get() = prefs.getString(KEY_AUTH_TOKEN, null)
        set(value) { prefs.edit().putString(KEY_AUTH_TOKEN, value).commit() }

    /**
     * True whenever any token string is stored, even an empty one.
     */
    val isLoggedIn: Boolean get() = authToken != null

    var identityKeyPairBase64: String?
        get() = prefs.getString(KEY_IDENTITY_KEY_PAIR, null)
        set(value) { prefs.edit().putString(KEY_IDENTITY_KEY_PAIR, value).commit() }

    /**
     * Reads 1 when never written; this setter and the other apply-based ones persist
     * asynchronously, so a value can be lost if the process dies straight after.
     */
    var signedPreKeyId: Int
        get() = prefs.getInt(KEY_SIGNED_PRE_KEY_ID, 1)
        set(value) { prefs.edit().putInt(KEY_SIGNED_PRE_KEY_ID, value).apply() }

    var nextPreKeyId: Int
        get() = prefs.getInt(KEY_NEXT_PRE_KEY_ID, 1)
        set(value) { prefs.edit().putInt(KEY_NEXT_PRE_KEY_ID, value).apply() }

    var registrationId: Int
        get() = prefs.getInt(KEY_REGISTRATION_ID, 0)
        set(value) { prefs.edit().putInt(KEY_REGISTRATION_ID, value).commit() }

    var lastSignedPreKeyRotation: Long
        get() = prefs.getLong(KEY_LAST_SPK_ROTATION, 0L)
        set(value) { prefs.edit().putLong(KEY_LAST_SPK_ROTATION, value).apply() }

    /**
     * Keys are built from the slot index, so slot 2 keeps its salt under "ps2s" and its hash under
     * "ps2h".
     */
    fun getSlotSalt(slot: Int): String? = prefs.getString("ps${slot}s", null)
    fun setSlotSalt(slot: Int, salt: String) { prefs.edit().putString("ps${slot}s", salt).commit() }
    fun getSlotHash(slot: Int): String? = prefs.getString("ps${slot}h", null)
    fun setSlotHash(slot: Int, hash: String) { prefs.edit().putString("ps${slot}h", hash).commit() }

    var slotMap: String?
        get() = prefs.getString(KEY_SLOT_MAP, null)
        set(value) { prefs.edit().putString(KEY_SLOT_MAP, value).commit() }

    /**
     * Writes the salt and hash for each index of salts, plus the slot map, in one commit so they
     * are stored together. hashes must be at least as long as salts or the lookup throws; slots at
     * or above salts.size keep their earlier values.
     */
    fun commitPinSlots(salts: List<String>, hashes: List<String>, slotMap: String) {
        val editor = prefs.edit()
        salts.indices.forEach { slot ->
            editor.putString("ps${slot}s", salts[slot])
            editor.putString("ps${slot}h", hashes[slot])
        }
        editor.putString(KEY_SLOT_MAP, slotMap)
        editor.commit()
    }

    @Deprecated("Use anonymous slots")
    var pinSalt: String?
        get() = prefs.getString(KEY_PIN_SALT_LEGACY, null)
        set(value) { prefs.edit().putString(KEY_PIN_SALT_LEGACY, value).apply() }

    @Deprecated("Use anonymous slots")
    var pinHashPrimary: String?
        get() = prefs.getString(KEY_PIN_PRIMARY_LEGACY, null)
        set(value) { prefs.edit().putString(KEY_PIN_PRIMARY_LEGACY, value).apply() }

    @Deprecated("Use anonymous slots")
    var pinHashGuest: String?
        get() = prefs.getString(KEY_PIN_GUEST_LEGACY, null)
        set(value) { prefs.edit().putString(KEY_PIN_GUEST_LEGACY, value).apply() }

    @Deprecated("Use anonymous slots")
    var pinHashDuress: String?
        get() = prefs.getString(KEY_PIN_DURESS_LEGACY, null)
        set(value) { prefs.edit().putString(KEY_PIN_DURESS_LEGACY, value).apply() }

    /**
     * Only the primary legacy hash decides this, so a stored salt, guest or duress hash on its own
     * counts as no legacy PINs.
     */
    val hasLegacyPins: Boolean
        get() = prefs.getString(KEY_PIN_PRIMARY_LEGACY, null) != null

    val hasPinSetup: Boolean
        get() = slotMap != null || hasLegacyPins

    /**
     * Removes only the four legacy keys and leaves slot salts, hashes and the map in place.
     */
    fun clearLegacyPins() {
        prefs.edit()
            .remove(KEY_PIN_SALT_LEGACY)
            .remove(KEY_PIN_PRIMARY_LEGACY)
            .remove(KEY_PIN_GUEST_LEGACY)
            .remove(KEY_PIN_DURESS_LEGACY)
            .apply()
    }

    @Volatile var verifiedInviteCode: String? = null
    @Volatile var pendingRegistration: PendingRegistration? = null

    data class PendingRegistration(
        val nickname: String,
        val avatarUri: String?,
        val identityKey: String,
        val signedPreKey: String,
        val signedPreKeySignature: String,
        val signedPreKeyId: Int,
        val preKeys: List<PreKeyPublicDto>,
        val registrationId: Int,
    )
    data class PreKeyPublicDto(val keyId: Int, val publicKey: String)

    /**
     * Returns null when no key is stored; Base64.decode throws IllegalArgumentException if the
     * stored text is not valid Base64.
     */
    @Synchronized
    fun peekLegacyDatabaseKey(): ByteArray? {
        val b64 = prefs.getString(KEY_DB_KEY, null) ?: return null
        return Base64.decode(b64, Base64.NO_WRAP)
    }

    @Synchronized
    fun clearLegacyDatabaseKey() {
        prefs.edit().remove(KEY_DB_KEY).commit()
    }

    /**
     * Resets the in-memory invite code and queues removal of every stored key; apply returns
     * before the wipe reaches disk.
     */
    fun clear() {
        verifiedInviteCode = null
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_AUTH_TOKEN           = "auth_token"
        private const val KEY_PIN_SALT_LEGACY      = "pin_salt"
        private const val KEY_PIN_PRIMARY_LEGACY   = "pin_hash_primary"
        private const val KEY_PIN_GUEST_LEGACY     = "pin_hash_guest"
        private const val KEY_PIN_DURESS_LEGACY    = "pin_hash_duress"
        private const val KEY_IDENTITY_KEY_PAIR    = "signal_identity_key_pair"
        private const val KEY_SIGNED_PRE_KEY_ID    = "signal_signed_pre_key_id"
        private const val KEY_NEXT_PRE_KEY_ID      = "signal_next_pre_key_id"
        private const val KEY_REGISTRATION_ID      = "signal_registration_id"
        private const val KEY_LAST_SPK_ROTATION    = "signal_last_spk_rotation"
        private const val KEY_SLOT_MAP             = "psm"
        private const val KEY_DB_KEY               = "db_ek"
    }
}
