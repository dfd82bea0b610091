package org.evvato.sync.ui.screens.settings.diagnostics

import android.util.Log
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evvato.sync.network.router.FreezeOutcome
import org.evvato.sync.util.LogRedact

/**
 * Races the CONTROL hosts to tell a provider problem from an environment problem.
 * Each control GET uses the shared [FreezeStallReader] stall predicate and a FRESH
 * OkHttpClient per attempt. Throttled/failed hosts do NOT count as freezing.
 */
@Singleton
class ControlHostProbe @Inject constructor() {

    data class ControlRace(val outcome: FreezeOutcome, val host: String?)

    /** First non-Failed control wins; if none, a Failed "no control host reachable" with a null host. */
    suspend fun raceControl(
        requestBytes: Long = 32 * 1024L,
        timeoutMs: Long = 12_000L,
    ): ControlRace = withContext(Dispatchers.IO) {
        /**
         * Hosts are probed one after another in list order. If every host stalls, the total time
         * is roughly the number of hosts times timeoutMs.
         */
        for (host in DiagnosticConstants.CONTROL_HOSTS) {
            val outcome = probeControl(host, requestBytes, timeoutMs)
            // Only Failed moves on to the next host. Any other outcome, clean or frozen, ends the
            // race and is credited to this host.
            if (outcome !is FreezeOutcome.Failed) return@withContext ControlRace(outcome, host)
        }
        ControlRace(FreezeOutcome.Failed("no control host reachable"), null)
    }

    private suspend fun probeControl(
        host: String,
        requestBytes: Long,
        timeoutMs: Long,
    ): FreezeOutcome = withContext(Dispatchers.IO) {
        // Fresh throwaway client per attempt.
        val client = OkHttpClient.Builder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(3_000L, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
        // The Range end is inclusive, so 32768 bytes becomes bytes=0-32767.
        val request = Request.Builder()
            .url(host)
            .header("Range", "bytes=0-${requestBytes - 1}")
            .get()
            .build()
        try {
            client.newCall(request).execute().use { response ->
                // A throttled/failed control means "no decision", NOT freezing — exclude it.
                if (response.code != HTTP_OK && response.code != HTTP_PARTIAL) {
                    return@use FreezeOutcome.Failed("http ${response.code}")
                }
                val bodyStream = response.body?.byteStream()
                    ?: return@use FreezeOutcome.Failed("no body")
                val chunk = ByteArray(4096)
                // Shared stall predicate (FreezeStallReader).
                FreezeStallReader.classify(
                    readChunk = { try { bodyStream.read(chunk) } catch (e: InterruptedIOException) { 0 } },
                    total = requestBytes,
                    deadlineAtMs = System.currentTimeMillis() + timeoutMs,
                    clock = { System.currentTimeMillis() },
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being recorded as a
            // Failed outcome.
            throw e
        } catch (t: Throwable) {
            // Throttled / refused / unreachable control is NO decision, not evidence of freezing
            // — classify as Failed so it never inflates the freeze tally.
            Log.w(TAG, "control probe error: ${LogRedact.redact(t)}")
            FreezeOutcome.Failed(t.javaClass.simpleName)
        } finally {
            // Release this attempt's executor threads and pooled connections.
            runCatching { client.dispatcher.executorService.shutdown() }
            // This runs on every exit path, including the early returns from use and the catch
            // branches.
            runCatching { client.connectionPool.evictAll() }
        }
    }

    companion object {
        private const val TAG = "ControlHostProbe"
        private const val HTTP_OK = 200
        private const val HTTP_PARTIAL = 206
    }
}
