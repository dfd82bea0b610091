/*
 * Persists the app's settings and small sync state in a Preferences DataStore named "settings",
 * with a few PIN counters kept in a separate SharedPreferences file. Each setting is read through
 * a Flow that maps the current preferences snapshot to one value, falling back to a default when
 * the key is absent. Each setter writes one key inside an edit transaction. The "last good method"
 * entries use keys built from a slot name and store "methodId:timestampMillis" strings. clear()
 * wipes both stores.
 */
package org.evvato.sync.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate, so the whole process shares one DataStore for the "settings" file;
 * DataStore does not allow more than one active instance per file.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

@Singleton
class SettingsRepository @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private companion object {
        /**
         * Dynamic per-slot keys are this prefix plus the slot, e.g. slot "push" becomes key
         * "last_good_push"; getAllLastGood relies on it to find them.
         */
        const val LAST_GOOD_PREFIX = "last_good_"
    }

    // The strings here are the on-disk key names; renaming one makes earlier stored values read as
    // absent, so the Flow's default applies.
    internal object Keys {
        val LANGUAGE = stringPreferencesKey("language")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val ONBOARDING_DONE = booleanPreferencesKey("onboarding_done")
        val PD_SETUP_DONE = booleanPreferencesKey("pd_setup_done")
        val PIN_SETUP_DONE = booleanPreferencesKey("pin_setup_done")
        val NICKNAME = stringPreferencesKey("nickname")
        val USER_ID = stringPreferencesKey("user_id")
        val REGISTRATION_ID = intPreferencesKey("registration_id")
        val SOUND_MODE = stringPreferencesKey("sound_mode")
        val PROXY_ENABLED = booleanPreferencesKey("proxy_enabled")
        val PROXY_TYPE = stringPreferencesKey("proxy_type")
        val PROXY_ADDRESS = stringPreferencesKey("proxy_address")
        val PROXY_PORT = stringPreferencesKey("proxy_port")
        val PROXY_USERNAME = stringPreferencesKey("proxy_username")
        val PROXY_PASSWORD = stringPreferencesKey("proxy_password")
        val SCREENSHOT_BLOCKING = booleanPreferencesKey("screenshot_blocking")
        val BACKGROUND_CONNECTION = booleanPreferencesKey("background_connection")
        val BOOT_START = booleanPreferencesKey("boot_start")
        val AVATAR_URI = stringPreferencesKey("avatar_uri")
        val ROOT_WARNING_ACK = booleanPreferencesKey("root_warning_ack")
        val APP_LOCK_DELAY_MS = longPreferencesKey("app_lock_delay_ms")
        val DONATION_ADDRESS = stringPreferencesKey("donation_address")
        val MY_INBOX_QUEUE_ID = stringPreferencesKey("my_inbox_queue_id")
        val HTTP_MESSAGE_CURSOR = stringPreferencesKey("http_message_cursor")
        val HTTP_CALL_SIGNAL_CURSOR = stringPreferencesKey("http_call_signal_cursor")
    }

    // Every access returns the same delegated DataStore instance, so reads and edits all go to one
    // file.
    private val store get() = context.dataStore

    // Each of these Flows emits again whenever any key in the store changes, not just its own key.
    val language: Flow<String> = store.data.map { it[Keys.LANGUAGE] ?: "en" }
    val themeMode: Flow<String> = store.data.map { it[Keys.THEME_MODE] ?: "system" }
    /**
     * Milliseconds the app may sit in the background before it auto-locks.
     */
    val appLockDelayMs: Flow<Long> = store.data.map { it[Keys.APP_LOCK_DELAY_MS] ?: 0L }
    // Returns Unit, unlike the expression-bodied setters below, which return the Preferences
    // snapshot produced by edit.
    suspend fun setRootWarningAck(value: Boolean) {
        store.edit { it[Keys.ROOT_WARNING_ACK] = value }
    }

    val onboardingDone: Flow<Boolean> = store.data.map { it[Keys.ONBOARDING_DONE] ?: false }
    val pdSetupDone: Flow<Boolean> = store.data.map { it[Keys.PD_SETUP_DONE] ?: false }
    val pinSetupDone: Flow<Boolean> = store.data.map { it[Keys.PIN_SETUP_DONE] ?: false }
    val nickname: Flow<String> = store.data.map { it[Keys.NICKNAME] ?: "" }
    val userId: Flow<String> = store.data.map { it[Keys.USER_ID] ?: "" }
    // No default: null means no registration id has been stored yet.
    val registrationId: Flow<Int?> = store.data.map { it[Keys.REGISTRATION_ID] }
    val soundMode: Flow<String> = store.data.map { it[Keys.SOUND_MODE] ?: "profile" }
    val proxyEnabled: Flow<Boolean> = store.data.map { it[Keys.PROXY_ENABLED] ?: false }
    val proxyType: Flow<String> = store.data.map { it[Keys.PROXY_TYPE] ?: "http" }
    val proxyAddress: Flow<String> = store.data.map { it[Keys.PROXY_ADDRESS] ?: "" }
    val proxyPort: Flow<String> = store.data.map { it[Keys.PROXY_PORT] ?: "" }
    val proxyUsername: Flow<String> = store.data.map { it[Keys.PROXY_USERNAME] ?: "" }
    val proxyPassword: Flow<String> = store.data.map { it[Keys.PROXY_PASSWORD] ?: "" }
    val screenshotBlocking: Flow<Boolean> = store.data.map { it[Keys.SCREENSHOT_BLOCKING] ?: false }
    val backgroundConnection: Flow<Boolean> = store.data.map { it[Keys.BACKGROUND_CONNECTION] ?: false }
    val bootStart: Flow<Boolean> = store.data.map { it[Keys.BOOT_START] ?: false }
    val rootWarningAck: Flow<Boolean> = store.data.map { it[Keys.ROOT_WARNING_ACK] ?: false }
    val avatarUri: Flow<String> = store.data.map { it[Keys.AVATAR_URI] ?: "" }
    val donationAddress: Flow<String> = store.data.map { it[Keys.DONATION_ADDRESS] ?: "" }
    /**
     * URL-safe base64 of this device's 32-random-byte inbox queue id.
     * Null until [ensureMyInboxQueueId] is called for the first time.
     */
    val myInboxQueueId: Flow<String?> = store.data.map { it[Keys.MY_INBOX_QUEUE_ID] }

    // edit runs the block as one atomic read-modify-write and suspends until the change is on
    // disk.
    suspend fun setLanguage(lang: String) = store.edit { it[Keys.LANGUAGE] = lang }
    suspend fun setThemeMode(mode: String) = store.edit { it[Keys.THEME_MODE] = mode }
    suspend fun setAppLockDelayMs(ms: Long) = store.edit { it[Keys.APP_LOCK_DELAY_MS] = ms }
    suspend fun setOnboardingDone(done: Boolean) = store.edit { it[Keys.ONBOARDING_DONE] = done }
    suspend fun setPdSetupDone(done: Boolean) = store.edit { it[Keys.PD_SETUP_DONE] = done }
    suspend fun setPinSetupDone(done: Boolean) = store.edit { it[Keys.PIN_SETUP_DONE] = done }
    suspend fun setNickname(name: String) = store.edit { it[Keys.NICKNAME] = name }
    suspend fun setUserId(id: String) = store.edit { it[Keys.USER_ID] = id }

    /**
     * Lazily mints (and persists) this device's permanent HTTP message-queue
     * id the first time it is called.
     */
    suspend fun ensureMyInboxQueueId(): String {
        // If an id is already stored, it is returned unchanged, so the id stays fixed once
        // created.
        myInboxQueueId.first()?.let { return it }
        // 32 random bytes give 256 bits, which encode to 43 base64 characters with padding
        // removed.
        val bytes = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
        // URL_SAFE uses '-' and '_' instead of '+' and '/'. NO_WRAP keeps the output to one line
        // without newlines.
        val encoded = android.util.Base64.encodeToString(
            bytes,
            android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING,
        )
        store.edit { it[Keys.MY_INBOX_QUEUE_ID] = encoded }
        return encoded
    }
    suspend fun setRegistrationId(regId: Int) = store.edit { it[Keys.REGISTRATION_ID] = regId }
    suspend fun setSoundMode(mode: String) = store.edit { it[Keys.SOUND_MODE] = mode }
    suspend fun setProxyEnabled(enabled: Boolean) = store.edit { it[Keys.PROXY_ENABLED] = enabled }
    suspend fun setProxyType(type: String) = store.edit { it[Keys.PROXY_TYPE] = type }
    suspend fun setProxyAddress(address: String) = store.edit { it[Keys.PROXY_ADDRESS] = address }
    suspend fun setProxyPort(port: String) = store.edit { it[Keys.PROXY_PORT] = port }
    suspend fun setProxyUsername(value: String) = store.edit { it[Keys.PROXY_USERNAME] = value }
    suspend fun setProxyPassword(value: String) = store.edit { it[Keys.PROXY_PASSWORD] = value }
    suspend fun setScreenshotBlocking(enabled: Boolean) = store.edit { it[Keys.SCREENSHOT_BLOCKING] = enabled }
    suspend fun setBackgroundConnection(enabled: Boolean) = store.edit { it[Keys.BACKGROUND_CONNECTION] = enabled }
    suspend fun setBootStart(enabled: Boolean) = store.edit { it[Keys.BOOT_START] = enabled }
    // Goes through a setAvatarUri extension on the mutable preferences because the argument may be
    // null, which the plain key assignment does not accept.
    suspend fun setAvatarUri(uri: String?) = store.edit { it.setAvatarUri(uri) }
    suspend fun setDonationAddress(value: String) = store.edit { it[Keys.DONATION_ADDRESS] = value }

    // Returns the method id and the time it was recorded, or null if the slot was never set or the
    // stored string does not parse.
    suspend fun getLastGoodMethodId(slot: String): Pair<String, Long>? {
        val prefs = store.data.first()
        val key = stringPreferencesKey("${LAST_GOOD_PREFIX}$slot")
        val raw = prefs[key] ?: return null
        // Only the first colon separates the fields. For example, "ws:123" gives ["ws","123"], but
        // "a:b:123" gives ["a","b:123"], whose timestamp fails to parse, so null is returned.
        val parts = raw.split(':', limit = 2)
        if (parts.size != 2) return null
        val timestamp = parts[1].toLongOrNull() ?: return null
        return parts[0] to timestamp
    }

    suspend fun setLastGoodMethod(slot: String, methodId: String) {
        val key = stringPreferencesKey("${LAST_GOOD_PREFIX}$slot")
        // Stored as "methodId:millis" using the wall-clock time at the moment of writing.
        store.edit { it[key] = "$methodId:${System.currentTimeMillis()}" }
    }

    // Returns each slot name mapped to its method id, with timestamps dropped.
    suspend fun getAllLastGood(): Map<String, String> {
        val prefs = store.data.first()
        return prefs.asMap().entries
            .filter { it.key.name.startsWith(LAST_GOOD_PREFIX) }
            .mapNotNull { (k, v) ->
                val name = k.name.removePrefix(LAST_GOOD_PREFIX)
                // A value that is not a String is dropped. For any String, split returns at least
                // one element, so "ws:123" yields "ws" and a value without a colon is returned
                // whole.
                val methodId = (v as? String)?.split(':', limit = 2)?.firstOrNull()
                if (methodId != null) name to methodId else null
            }
            .toMap()
    }

    // Removing an absent key leaves the store unchanged.
    suspend fun clearLastGoodMethod(slot: String) {
        val key = stringPreferencesKey("${LAST_GOOD_PREFIX}$slot")
        store.edit { it.remove(key) }
    }

    // Falls back to "0" before any cursor has been saved.
    suspend fun getHttpMessageCursor(): String =
        store.data.first()[Keys.HTTP_MESSAGE_CURSOR] ?: "0"

    suspend fun setHttpMessageCursor(cursor: String) {
        store.edit { it[Keys.HTTP_MESSAGE_CURSOR] = cursor }
    }

    // Kept separately from the message cursor and also defaults to "0".
    suspend fun getHttpCallSignalCursor(): String =
        store.data.first()[Keys.HTTP_CALL_SIGNAL_CURSOR] ?: "0"

    suspend fun setHttpCallSignalCursor(cursor: String) {
        store.edit { it[Keys.HTTP_CALL_SIGNAL_CURSOR] = cursor }
    }

    // The DataStore wipe completes before returning. The SharedPreferences clear uses apply, so it
    // is written to disk asynchronously.
    suspend fun clear() {
        store.edit { it.clear() }
        pinPrefs.edit().clear().apply()
    }

    /**
     * PIN runtime counters kept in plain SharedPreferences so they can be read
     * and written synchronously during PIN auth.
     */
    private val pinPrefs by lazy {
        // MODE_PRIVATE limits the "pin_state" file to this app. lazy opens it only on first use.
        context.getSharedPreferences("pin_state", Context.MODE_PRIVATE)
    }

    // The setter uses commit, which writes synchronously; the let {} discards its Boolean result
    // so the setter returns Unit.
    var pinAttempts: Int
        get() = pinPrefs.getInt("pin_attempts", 0)
        set(value) = pinPrefs.edit().putInt("pin_attempts", value).commit().let {}

    // Unlike pinAttempts, the setter uses apply, so the in-memory value updates at once and the
    // disk write happens later.
    var duressTriggered: Boolean
        get() = pinPrefs.getBoolean("duress_triggered", false)
        set(value) = pinPrefs.edit().putBoolean("duress_triggered", value).apply()
}
