package org.evvato.sync.update

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evvato.sync.BuildConfig
import org.evvato.sync.core.resilientScope

/**
 * Silently checks the distribution mirrors for the latest build of this app.
 * Sends no device data; only fetches a public `latest.txt`. No auto-download.
 *
 * Tries each mirror in order and uses the first that serves a valid version
 * stamp (`dd.MM.yy-HH:mm`). The stamp is compared with the running build's
 * `BuildConfig.VERSION_NAME` by parsed time; unparseable, equal or older
 * stamps never report an update.
 */
@Singleton
class UpdateChecker @Inject constructor() {

    @Volatile private var pollJob: Job? = null

    // One client per checker instance, built by the shared [defaultUpdateHttpClient]
    // factory (connect/read/write timeouts + retry-on-connection-failure).
    private val httpClient: OkHttpClient = defaultUpdateHttpClient()

    private val _latestVersion = MutableStateFlow<String?>(null)

    /** The feed's latest version string, or null if not yet checked / unavailable. */
    val latestVersion: StateFlow<String?>
        get() = _latestVersion.asStateFlow()

    private val _updateAvailable = MutableStateFlow(false)

    /** True iff the feed publishes a version that compares newer than the running build. */
    val updateAvailable: StateFlow<Boolean>
        get() = _updateAvailable.asStateFlow()

    // Resilient scope: an unexpected failure is logged instead of crashing the process.
    private val scope = resilientScope(Dispatchers.IO, TAG)

    /**
     * The mirror base that last served a valid version, used to build the download
     * URL. Seeded to the first mirror so [downloadUrl] is never empty before the
     * first check. @Volatile because it is written by the check coroutine and read
     * from other threads.
     */
    @Volatile
    private var activeBase: String = MIRRORS.first()

    /**
     * Start the periodic silent check: first check after [INITIAL_DELAY_MS],
     * then every [REFRESH_INTERVAL_MS]. Does nothing while a poll is already active,
     * so it is safe to call on every activity recreate.
     */
    fun start() {
        if (pollJob?.isActive == true) return
        // The check-then-assign is not atomic: two threads calling start() together can each see
        // no active job and launch two poll loops.
        pollJob = scope.launch {
            delay(INITIAL_DELAY_MS)
            checkOnce()
            // Runs until the scope or pollJob is cancelled; delay is the cancellation point.
            while (true) {
                delay(REFRESH_INTERVAL_MS)
                checkOnce()
            }
        }
    }

    /**
     * Kick an immediate check. Fire-and-forget on the same scope; never throws into caller.
     */
    fun checkNow() {
        // Not tied to pollJob, so it can overlap a scheduled check; both write the same flows and
        // the last to finish wins.
        scope.launch { checkOnce() }
    }

    /**
     * One best-effort fetch. Tries [MIRRORS] in order, accepting the first that
     * both responds and serves a body matching [VERSION_REGEX]. A mirror that is
     * down, errors, or serves a non-version body is treated as a failure and the
     * next mirror is tried. Every failure is swallowed and logged.
     */
    suspend fun checkOnce() = withContext(Dispatchers.IO) {
        for (base in MIRRORS) {
            val served = runCatching {
                val req = Request.Builder().url("$base/latest.txt").get().build()
                httpClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@runCatching false
                    val body = resp.body ?: return@runCatching false
                    // The body is read in full before trimming; trailing newlines in the file are
                    // removed so the strict regex can match.
                    val latest = body.string()
                        .trim()
                    // A mirror serving HTML/garbage fails this and the next mirror is tried.
                    if (!VERSION_REGEX.matches(latest)) {
                        Log.d(TAG, "update check: rejected non-version from $base " +
                            "(${latest.take(40)})")
                        return@runCatching false
                    }
                    // First valid mirror wins; the download targets the same host.
                    activeBase = base
                    _latestVersion.value = latest
                    _updateAvailable.value = isNewer(latest, BuildConfig.VERSION_NAME)
                    Log.i(TAG, "checked via $base: latest=$latest " +
                        "running=${BuildConfig.VERSION_NAME} " +
                        "newer=${_updateAvailable.value}")
                    true
                }
            }.getOrElse {
                Log.d(TAG, "update mirror $base failed (silent): ${it.message}")
                false
            }
            // Stop at the first mirror that served a valid version; later mirrors are tried only
            // after a failure.
            if (served) return@withContext
        }
        // All mirrors failed → leave latestVersion as-is.
    }

    /**
     * The URL to open for the update download: the host that last served a valid
     * check (the first mirror until a check succeeds).
     */
    fun downloadUrl(): String = "$activeBase/latest.apk"

    companion object {
        private const val TAG = "UpdateChecker"

        /** Distribution mirrors in preference order: the `sync.update.mirrors` setting (comma-separated), else the code's own. */
        val MIRRORS: List<String> get() = System.getProperty("sync.update.mirrors")?.split(',') ?: listOf(
            "https://dl.mirror-one.example",
            "https://mirror-two.example",
        )

        // Strict version shape `dd.MM.yy-HH:mm`; anything else a mirror serves is rejected.
        internal val VERSION_REGEX = Regex("""^\d{2}\.\d{2}\.\d{2}-\d{2}:\d{2}$""")
        /**
         * 20 minutes: 20 × 60 × 1000 = 1,200,000 ms.
         */
        private const val REFRESH_INTERVAL_MS = 20 * 60 * 1000L
        // Grace before the first check so startup isn't slowed.
        private const val INITIAL_DELAY_MS = 30 * 1000L
        private const val MAX_VERSION_LEN = 32

        /**
         * Epoch millis of a `dd.MM.yy-HH:mm` stamp in the Asia/Makassar zone, or
         * null on any parse failure (non-lenient parsing).
         */
        private fun parseStampMs(stamp: String): Long? {
            return try {
                // A new formatter per call because SimpleDateFormat is not thread-safe and checks
                // can run concurrently on the IO pool.
                val format = SimpleDateFormat("dd.MM.yy-HH:mm", Locale.US).apply {
                    // Non-lenient parsing rejects out-of-range fields such as month 13 or minute
                    // 60 instead of rolling them into the next unit.
                    isLenient = false
                    // Both stamps are read in this fixed zone, so the comparison does not depend
                    // on the device's zone.
                    timeZone = TimeZone.getTimeZone("Asia/Makassar")
                }
                format.parse(stamp)?.time
            } catch (_: Exception) {
                null
            }
        }

        /**
         * True iff [latest] is strictly newer than [running]. Any unparseable
         * stamp → false.
         */
        internal fun isNewer(latest: String, running: String): Boolean {
            // Both stamps must parse; a build whose VERSION_NAME is not in stamp form never
            // reports an update, whatever the feed serves.
            val lms = parseStampMs(latest) ?: return false
            val rms = parseStampMs(running) ?: return false
            // Strictly greater, so an equal stamp is not an update; "05.03.24-10:00" against
            // "04.03.24-23:59" gives true.
            return lms > rms
        }
    }
}

/**
 * The HTTP client used for update checks, with connect/read/write timeouts and
 * retry-on-connection-failure set in one place.
 */
internal fun defaultUpdateHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(8, TimeUnit.SECONDS)
    .readTimeout(8, TimeUnit.SECONDS)
    .writeTimeout(4, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .build()
