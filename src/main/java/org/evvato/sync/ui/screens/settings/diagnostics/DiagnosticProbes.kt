package org.evvato.sync.ui.screens.settings.diagnostics

import android.util.Log
import java.io.InterruptedIOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evvato.sync.network.byedpi.ByeDpiProxy
import org.evvato.sync.network.router.FreezeOutcome
import org.evvato.sync.util.LogRedact

/**
 * Сетевые probe-примитивы диагностики DPI. Единственное состояние —
 * лениво поднимаемая общая ByeDPI-сессия [sharedByeDpi] под [byeDpiMutex].
 */
@Singleton
class DiagnosticProbes @Inject constructor() {

    /**
     * Общая диагностическая ByeDPI-сессия: прокси, нативный fd, порт живого
     * front-а на :[DIAG_BYEDPI_PORT] (null, если поднять его не удалось) и job
     * его loop-а.
     */
    private class SharedByeDpi(
        val proxy: ByeDpiProxy,
        val fd: Int,
        val port: Int?,
        val loopJob: Job?,
    )
    private var sharedByeDpi: SharedByeDpi? = null
    /**
     * SupervisorJob keeps a failed proxy loop from cancelling the scope for later sessions.
     */
    private val byeDpiScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val byeDpiMutex = Mutex()

    /** Runs [block] with the shared ByeDPI front's port (or null), starting it lazily on first use. */
    suspend fun <T> withDiagnosticByeDpi(block: suspend (byeDpiPort: Int?) -> T): T =
        block(ensureSharedByeDpi())

    /** Ленивая (однократная) инициализация общей ByeDPI-сессии. null при фейле. */
    private suspend fun ensureSharedByeDpi(): Int? = byeDpiMutex.withLock {
        // A cached session is reused even when its port is null, so one failed handshake leaves
        // the front unused until shutdown.
        sharedByeDpi?.let { return@withLock it.port }
        val proxy = ByeDpiProxy()
        // `-i 127.0.0.1` bind-ит loopback listener, а не `0.0.0.0`.
        val args = arrayOf("ciadpi", "-i", "127.0.0.1", "-p", DIAG_BYEDPI_PORT.toString(), "--split", "3")
        val fd = proxy.createSocket(args)
        if (fd < 0) {
            // A failed socket is cached too, so later calls return null without retrying until
            // shutdownSharedByeDpi clears it.
            sharedByeDpi = SharedByeDpi(proxy, fd, null, null)
            return@withLock null
        }
        val loopJob = byeDpiScope.launch { proxy.startProxy(fd) }
        // Recorded before the waits, so a caller cancelled during them still leaves the running proxy
        // to shutdownSharedByeDpi.
        sharedByeDpi = SharedByeDpi(proxy, fd, null, loopJob)
        // Waits for the fixed bind delay first, then confirms the front with a real handshake.
        delay(BYEDPI_BIND_DELAY_MS)
        // Bind мог не успеть за задержку — проверяем front SOCKS5-приветствием.
        val port = if (byeDpiHandshakeOk(DIAG_BYEDPI_PORT)) DIAG_BYEDPI_PORT else null
        sharedByeDpi = SharedByeDpi(proxy, fd, port, loopJob)
        port
    }

    /**
     * Tears down the shared diagnostic ByeDPI proxy left running by
     * [withDiagnosticByeDpi]: cancels its loop job and stops its fd.
     * Idempotent — nulls [sharedByeDpi] so a later call lazily restarts it.
     */
    suspend fun shutdownSharedByeDpi() {
        byeDpiMutex.withLock {
            val s = sharedByeDpi ?: return@withLock
            // The session is cleared before teardown, so a failing cancel or stop still leaves the
            // next call free to start a new session.
            sharedByeDpi = null
            runCatching { s.loopJob?.cancel() }
            if (s.fd >= 0) runCatching { s.proxy.stopProxy(s.fd) }
        }
    }

    /** SOCKS5-greeting connectability-пред-probe ByeDPI front-а. */
    private fun byeDpiHandshakeOk(port: Int): Boolean = try {
        Socket("127.0.0.1", port).use { s ->
            s.soTimeout = SOCKS_HANDSHAKE_TIMEOUT_MS
            // SOCKS5 greeting: version 5, one method, no authentication.
            s.getOutputStream().write(byteArrayOf(0x05, 0x01, 0x00))
            s.getOutputStream().flush()
            val b0 = s.getInputStream().read()
            val b1 = s.getInputStream().read()
            // Success means the reply is version 5 with the no-authentication method chosen. A
            // closed stream reads -1 and fails the check.
            b0 == 0x05 && b1 == 0x00
        }
    } catch (@Suppress("SwallowedException", "TooGenericExceptionCaught") e: Exception) {
        // Any connect, timeout or I/O error means the front is not usable.
        false
    }

    // ===== 2-arm freeze-outcome transport discriminator =====

    /** Runs three sequential [probeStream] probes of the same size and votes their outcomes. */
    suspend fun votedProbe(requestBytes: Long, socksPort: Int?, timeoutMs: Long = DISCRIMINATOR_TIMEOUT_MS): FreezeClassifier.VoteResult = withContext(Dispatchers.IO) {
        // The probes run one after another, not in parallel, so they do not compete for bandwidth.
        val outcomes = (1..3).map { probeStream(requestBytes, socksPort, timeoutMs) }
        FreezeClassifier.vote(outcomes)
    }

    /**
     * Run the freeze-outcome discriminator end-to-end on a single network.
     *
     * A voted 32 KiB probe is the single arm; four 14 KiB probes are the split
     * arm. [FreezeClassifier.discriminate] derives the verdict from both buckets
     * and whether the split arm was measured.
     */
    suspend fun runFreezeDiscriminator(timeoutMs: Long = DISCRIMINATOR_TIMEOUT_MS): DiscriminatorResult = withContext(Dispatchers.IO) {
        // 32768 bytes is 32 KiB for the single arm. The split arm is 4 × 14336 bytes, which is 56
        // KiB in total.
        val single = votedProbe(32768L, null, timeoutMs)
        val splitLegs = (1..4).map { probeStream(14336L, null, timeoutMs) }
        val splitVote = FreezeClassifier.vote(splitLegs)
        // The split arm is judged measured from the bucket of each leg, not from the voted result.
        val splitMeasured = FreezeClassifier.splitWasMeasured(splitLegs.map { bucketOf(it) })
        val verdict = FreezeClassifier.discriminate(
            single.bucket,
            splitVote.bucket,
            splitMeasured,
        )
        DiscriminatorResult(verdict, single, splitLegs, splitVote)
    }

    /**
     * Maps each outcome type to its classifier bucket one to one.
     */
    private fun bucketOf(o: FreezeOutcome): FreezeClassifier.OutcomeBucket = when (o) {
        is FreezeOutcome.Clean -> FreezeClassifier.OutcomeBucket.CLEAN
        is FreezeOutcome.Failed -> FreezeClassifier.OutcomeBucket.FAILED
        is FreezeOutcome.Truncated -> FreezeClassifier.OutcomeBucket.TRUNCATED
        is FreezeOutcome.Frozen -> FreezeClassifier.OutcomeBucket.FROZEN
    }

    /**
     * Binary-searches the freeze threshold (at most 7 probes) between 4 KiB and
     * 256 KiB. A null side means no such outcome was seen across the swept range.
     */
    suspend fun discoverThreshold(timeoutMs: Long = 10000L): ThresholdResult = withContext(Dispatchers.IO) {
        var lo = 4096L
        var hi = 262144L
        var lastClean: Long? = null
        var firstFrozen: Long? = null
        var probes = 0
        // Stops after 7 probes or once the gap is at most 4 KiB. For example, the first mid is
        // (4096 + 262144) / 2 = 133120.
        while (probes < 7 && hi - lo > 4096L) {
            // A Failed probe raises lo like Clean but records nothing, so the threshold search
            // moves upward past network errors.
            val mid = (lo + hi) / 2
            probes++
            when (probeStream(mid, null, timeoutMs)) {
                is FreezeOutcome.Frozen, is FreezeOutcome.Truncated -> {
                    // Truncated counts as frozen here, so firstFrozen is the smallest size seen
                    // that was frozen or cut short.
                    firstFrozen = mid
                    hi = mid
                }
                is FreezeOutcome.Clean -> {
                    lastClean = mid
                    lo = mid
                }
                is FreezeOutcome.Failed -> lo = mid
            }
        }
        // A null lastClean or firstFrozen means no probe in the sweep gave that outcome.
        ThresholdResult(lastClean, firstFrozen, probes)
    }

    /** One streamed download of [requestBytes], optionally via a local SOCKS proxy, classified by [FreezeStallReader]. */
    suspend fun probeStream(requestBytes: Long, socksPort: Int?, timeoutMs: Long = DISCRIMINATOR_TIMEOUT_MS): FreezeOutcome = withContext(Dispatchers.IO) {
        val proxyConfig = if (socksPort == null) {
            Proxy.NO_PROXY
        } else {
            Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        }
        // A fresh client per probe keeps any pooled connection from carrying over between probes.
        // The 3 s read timeout bounds each read, so a stall shows up as empty chunks and the
        // overall timeoutMs deadline decides.
        val client = OkHttpClient.Builder()
            .proxy(proxyConfig)
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(3000L, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
        val request = Request.Builder().url("$PROBE_STREAM_BASE?bytes=$requestBytes").get().build()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use FreezeOutcome.Failed("http ${response.code}")
                val body = response.body ?: return@use FreezeOutcome.Failed("no body")
                val source = body.byteStream()
                val buf = ByteArray(4096)
                // The deadline is absolute: timeoutMs from now, measured with the same clock that
                // is passed in.
                FreezeStallReader.classify(
                    {
                        // A read timeout counts as an empty chunk, not an error.
                        try {
                            source.read(buf)
                        } catch (e: InterruptedIOException) {
                            0
                        }
                    },
                    requestBytes,
                    timeoutMs + System.currentTimeMillis(),
                    { System.currentTimeMillis() },
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation does not turn into a Failed
            // outcome.
            throw e
        } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
            Log.w(TAG, "probeStream error: ${LogRedact.redact(e)}")
            FreezeOutcome.Failed(e.javaClass.simpleName)
        } finally {
            // Releases this client's threads and pooled connections on every path, including
            // errors.
            runCatching { client.dispatcher.executorService.shutdown() }
            runCatching { client.connectionPool.evictAll() }
        }
    }

    data class DiscriminatorResult(
        val verdict: FreezeDiscrimination,
        val single: FreezeClassifier.VoteResult,
        /** Outcomes of the four split-arm probes. */
        val splitLegs: List<FreezeOutcome>,
        val splitVote: FreezeClassifier.VoteResult,
    )

    data class ThresholdResult(
        val lastCleanBytes: Long?,
        val firstFrozenBytes: Long?,
        val probes: Int,
    )

    companion object {
        private const val TAG = "DiagnosticProbes"
        const val DIAG_BYEDPI_PORT = 11085
        const val DISCRIMINATOR_TIMEOUT_MS = 15000L
        val PROBE_STREAM_BASE: String = System.getProperty("sync.diag.probeStreamUrl", "https://probe.diag-host.example/api/probe/stream")
        private const val BYEDPI_BIND_DELAY_MS = 500L
        private const val SOCKS_HANDSHAKE_TIMEOUT_MS = 2000
    }
}
