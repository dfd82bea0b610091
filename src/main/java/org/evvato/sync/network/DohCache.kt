package org.evvato.sync.network

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.crypto.keystore.PhantomMasterKeys
import org.evvato.sync.crypto.keystore.SafeEncryptedPrefs

/**
 * Two-tier resolved-DNS cache for the DoH stack.
 *
 * Tier 1: in-memory [ConcurrentHashMap] (process-lifetime).
 * Tier 2: encrypted [SharedPreferences] (survives process death).
 *
 * Both tiers carry the same TTL (24 hours); values older than the
 * TTL are treated as misses on read.
 */
@Singleton
class DohCache internal constructor(
    private val prefsProvider: () -> SharedPreferences,
    private val clockMs: () -> Long,
) {

    @Inject
    constructor(@ApplicationContext context: Context) : this(
        prefsProvider = {
            SafeEncryptedPrefs.create(
                context = context,
                prefsFileName = PREF_FILE,
                masterKeyAlias = "phantom_ephemeral_mk",
                masterKeyAliasProvider = { PhantomMasterKeys.ephemeral(context) },
                emptyList(),
            )
        },
        clockMs = { System.currentTimeMillis() },
    )

    /** A cached resolution: the IPs and the time they were stored. */
    data class CachedAnswer(val ips: List<String>, val savedAtMs: Long) {
        // Strict comparison: an entry exactly TTL_MS old is already stale. A clock moved backwards
        // gives a negative age, which counts as fresh.
        fun isFreshAt(nowMs: Long): Boolean = (nowMs - savedAtMs) < TTL_MS
    }

    private val memory = ConcurrentHashMap<String, CachedAnswer>()

    // Opened lazily on first access.
    private val prefs: SharedPreferences by lazy { prefsProvider() }

    /**
     * Returns the cached answer for [hostname] if it was stored
     * within the last [TTL_MS]; null on miss or expiry. Checks
     * in-memory first, then SharedPreferences.
     */
    fun get(hostname: String): CachedAnswer? {
        val now = clockMs()
        // A stale memory entry is not removed; it falls through to the persisted tier and is
        // overwritten if that copy is fresh.
        memory[hostname]?.takeIf { it.isFreshAt(now) }?.let { return it }
        val persisted = readPersistent(hostname)?.takeIf { it.isFreshAt(now) }
        if (persisted != null) {
            // Promoting a persisted hit keeps its original savedAtMs, so the entry still expires
            // at the time of the first write.
            memory[hostname] = persisted
            return persisted
        }
        return null
    }

    /**
     * Stores a fresh resolution in both tiers. An empty list is
     * ignored.
     */
    fun put(hostname: String, ips: List<String>) {
        // Skipping empty lists keeps an empty answer from shadowing an older good one, and matches
        // readPersistent, which rejects an empty IP list anyway.
        if (ips.isEmpty()) return
        val answer = CachedAnswer(ips = ips, savedAtMs = clockMs())
        memory[hostname] = answer
        writePersistent(hostname, answer)
    }

    // ------------------------------------------------------------------
    // SharedPreferences encoding: "<savedAtMs>|<ip1>,<ip2>,...".
    // ------------------------------------------------------------------

    private fun readPersistent(hostname: String): CachedAnswer? {
        return try {
            val raw = prefs.getString(hostname, null) ?: return null
            val separator = raw.indexOf('|')
            // A value with no separator, or with an empty timestamp before it, is treated as a
            // miss rather than an error.
            if (separator <= 0) return null
            val savedAtMs = raw.substring(0, separator).toLongOrNull() ?: return null
            // IPs are joined with ',' and the timestamp split at the first '|', so any address
            // containing either character would not survive a round trip.
            val ips = raw.substring(separator + 1)
                .split(',')
                .filter { it.isNotBlank() }
            if (ips.isEmpty()) return null
            CachedAnswer(ips = ips, savedAtMs = savedAtMs)
        } catch (t: Throwable) {
            Log.w(TAG, "readPersistent failed: ${t.javaClass.simpleName}")
            null
        }
    }

    private fun writePersistent(hostname: String, answer: CachedAnswer) {
        try {
            val raw = "${answer.savedAtMs}|${answer.ips.joinToString(",")}"
            // apply() writes asynchronously, so a process death right after put can lose the
            // persisted copy while memory already holds it.
            prefs.edit().putString(hostname, raw).apply()
        } catch (t: Throwable) {
            Log.w(TAG, "writePersistent failed: ${t.javaClass.simpleName}")
        }
    }

    companion object {
        private const val TAG = "DohCache"
        private const val PREF_FILE = "doh_cache"
        const val TTL_MS = 24L * 60L * 60L * 1000L  // 24 hours
    }
}
