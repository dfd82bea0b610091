package org.evvato.sync.network.router

import android.util.Log
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlin.collections.ArrayDeque
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evvato.sync.network.DohResolver
import org.evvato.sync.network.NetworkMonitor

/**
 * Production [Detector]: runs the DNS poisoning, throttling, IP filtering and
 * freeze probes in parallel, once shortly after [start] and then every
 * [PERIODIC_INTERVAL_MS] (30 min).
 *
 * Conservative bypass on incomplete probe: if the link is up but every probe
 * errored, or the probe cycle itself failed, the signature is marked
 * probeIncomplete.
 *
 * The freeze probe result is only logged and stored in
 * [Signature.freezeDetected].
 */
@Singleton
class DetectorImpl @Inject constructor(
    internal val networkMonitor: NetworkMonitor,
    private val dohResolver: DohResolver,
    private val clock: Clock,
    private val networkSlotSource: NetworkSlotSource,
    private val freezeProbe: FreezeProbe,
    @Named("tunnelSelector.ioDispatcher")
    private val ioDispatcher: CoroutineDispatcher,
) : Detector {

    private val _signature = MutableStateFlow(Signature.Clean)
    override val signature: StateFlow<Signature> = _signature.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    @Volatile private var started = false
    @Volatile private var startedJob: Job? = null

    private val rttBaselinesBySlot = HashMap<String, ArrayDeque<Long>>()
    private val rttMutex = Mutex()

    private val probeClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()

    override fun start() {
        // Not atomic; two concurrent first calls can both pass this check.
        if (started) return
        started = true
        startedJob = scope.launch {
            delay(INITIAL_DELAY_MS)
            if (!isActive) return@launch
            runProbeSafely("initial")
            // Side job started once the initial probe has run.
            launch { watchNetworkChanges(this) }
            while (isActive) {
                delay(PERIODIC_INTERVAL_MS)
                if (!isActive) break
                runProbeSafely("periodic")
            }
        }
        Log.i(TAG, "Detector started")
    }

    override fun stop() {
        started = false
        startedJob?.cancel()
        startedJob = null
        // Only the scope's children are cancelled, so a later start() can launch again.
        scope.coroutineContext.cancelChildren()
        Log.i(TAG, "Detector stopped")
    }

    override suspend fun probeNow(): Signature = withContext(ioDispatcher) {
        val signature = produceSignature()
        // Manual probes publish to the same flow as scheduled ones; the later write wins.
        _signature.value = signature
        signature
    }

    internal suspend fun runProbeSafely(reason: String) {
        // Cancellation is rethrown, so a cancelled cycle publishes nothing.
        runCatching { produceSignature() }
            .onSuccess { sig ->
                _signature.value = sig
                Log.i(TAG, "[$reason] signature=$sig")
            }
            .onFailure { e ->
                if (e is CancellationException) throw e
                // Conservative bypass: an exception counts as an incomplete probe
                _signature.value = Signature(
                    probeIncomplete = true,
                    producedAtMs = clock.nowMs(),
                )
                Log.w(TAG, "[$reason] probe cycle failed: ${e.message}")
            }
    }

    private suspend fun produceSignature(): Signature = coroutineScope {
        val dns = async { probeDnsPoisoning() }
        val throttle = async { probeThrottling() }
        val ipFilter = async { probeIpFiltering() }
        val freeze = async { probeFreeze() }
        val results = listOf(dns, throttle, ipFilter, freeze).awaitAll()
        val linkUp = isLinkUp()
        // Only when every probe, freeze included, is ERRORED and the link is up; with the link
        // down, all-ERRORED gives probeIncomplete false.
        val probeIncomplete = linkUp && results.all { it == ProbeResult.ERRORED }
        if (probeIncomplete) {
            Log.w(TAG, "probeIncomplete=true: link up but all probes errored => conservative bypass")
        }
        // Indices follow the list order above: 0 dns, 1 throttle, 2 ipFilter, 3 freeze; reordering
        // that list changes which flag each result sets.
        val freezeDetected = results[3] == ProbeResult.POSITIVE
        if (freezeDetected) {
            Log.w(
                TAG,
                "freezeDetected=true: inbound froze >=15KB on one flow " +
                    "(observation-only)",
            )
        }
        // Positional arguments: dns, then ipFilter, then throttle, so results[2] precedes
        // results[1] here.
        Signature(
            results[0] == ProbeResult.POSITIVE,
            false,
            results[2] == ProbeResult.POSITIVE,
            results[1] == ProbeResult.POSITIVE,
            false,
            false,
            false,
            freezeDetected,
            probeIncomplete,
            clock.nowMs(),
        )
    }

    protected open suspend fun probeFreeze(): ProbeResult =
        // No withTimeoutOrNull wrapper here, so a Frozen outcome is never masked as ERRORED.
        when (freezeProbe.probe(socksPort = null, timeoutMs = FREEZE_PROBE_TIMEOUT_MS)) {
            is FreezeOutcome.Frozen -> ProbeResult.POSITIVE
            // Truncation counts as a freeze too.
            is FreezeOutcome.Truncated -> ProbeResult.POSITIVE
            is FreezeOutcome.Failed -> ProbeResult.ERRORED
            is FreezeOutcome.Clean -> ProbeResult.NEGATIVE
        }

    protected open fun isLinkUp(): Boolean = networkMonitor.isOnline.value

    protected open suspend fun probeDnsPoisoning(): ProbeResult =
        withTimeoutOrNull(PROBE_TIMEOUT_MS) {
            // Compare the system resolver's answer with the DoH answer alone for the probe host
            // (lookup() would fall back to the system resolver when no DoH endpoint answers).
            val dohAddresses = withContext(ioDispatcher) {
                runCatching { dohResolver.resolve(PROBE_HOST).map { InetAddress.getByName(it) }.toSet() }.getOrNull()
            } ?: return@withTimeoutOrNull ProbeResult.ERRORED
            val systemAddresses = withContext(ioDispatcher) {
                runCatching { InetAddress.getAllByName(PROBE_HOST).toSet() }.getOrNull()
            } ?: return@withTimeoutOrNull ProbeResult.ERRORED
            // An empty DoH answer is ERRORED rather than POSITIVE, since an empty intersection
            // with it would otherwise look like poisoning.
            if (dohAddresses.isEmpty()) {
                ProbeResult.ERRORED
            } else if (systemAddresses.intersect(dohAddresses).isEmpty()) {
                ProbeResult.POSITIVE
            } else {
                ProbeResult.NEGATIVE
            }
        } ?: ProbeResult.ERRORED

    private suspend fun probeThrottling(): ProbeResult =
        withTimeoutOrNull(PROBE_TIMEOUT_MS) {
            // A failed request is ERRORED and adds no sample to the baseline.
            val rttMs = measureThrottleRttMs() ?: return@withTimeoutOrNull ProbeResult.ERRORED
            classifyThrottleForSlot(rttMs, networkSlotSource.current())
        } ?: ProbeResult.ERRORED

    /**
     * Round-trip time in ms of a HEAD request to the health endpoint, or null if it failed.
     */
    protected open suspend fun measureThrottleRttMs(): Long? {
        val start = clock.nowMs()
        val ok = withContext(ioDispatcher) {
            try {
                val request = Request.Builder().url(HEALTH_URL).head().build()
                probeClient.newCall(request).execute().use { it.isSuccessful }
            } catch (_: Exception) {
                false
            }
        }
        // Timing includes the wait to get onto ioDispatcher as well as the request itself; a
        // non-2xx response yields null and so ERRORED.
        return if (ok) clock.nowMs() - start else null
    }

    private suspend fun classifyThrottleForSlot(rttMs: Long, slot: String): ProbeResult =
        rttMutex.withLock {
            // Baselines are kept per network slot so RTTs from one network never skew another's
            // median; access is serialized by rttMutex because the probes run concurrently.
            val baseline = rttBaselinesBySlot.getOrPut(slot) {
                ArrayDeque(THROTTLE_SAMPLE_WINDOW)
            }
            // The first five samples per slot only fill the window and always report NEGATIVE, so
            // throttling is never flagged before a baseline exists.
            if (baseline.size < THROTTLE_SAMPLE_WINDOW) {
                baseline.addLast(rttMs)
                ProbeResult.NEGATIVE
            } else {
                // The median is taken before the new sample joins, so one slow reading cannot lift
                // its own baseline; with 5 samples it is the third smallest.
                val sorted = baseline.sorted()
                val median = sorted[sorted.size / 2]
                baseline.removeFirst()
                baseline.addLast(rttMs)
                // A median of 0 never flags; with factor 3 and median 100 ms, 301 ms is POSITIVE
                // and 300 ms is not.
                val broken = median > 0 && rttMs > (median * THROTTLE_FACTOR)
                if (broken) {
                    Log.w(TAG, "throttle suspected (slot=$slot): rtt=${rttMs}ms median=${median}ms factor=$THROTTLE_FACTOR")
                }
                if (broken) ProbeResult.POSITIVE else ProbeResult.NEGATIVE
            }
        }

    protected open suspend fun probeIpFiltering(): ProbeResult =
        withTimeoutOrNull(PROBE_TIMEOUT_MS) {
            val checks = CONTROL_IPS.map { ip ->
                async {
                    try {
                        val addr = InetAddress.getByName(ip)
                        if (addr.isReachable((PROBE_TIMEOUT_MS / 2).toInt())) 1 else 0
                    } catch (_: Exception) {
                        0
                    }
                }
            }
            // All four checks run concurrently, each bounded by half the outer timeout;
            // if they overrun it the whole probe is ERRORED.
            val reachable = checks.awaitAll().sum()
            // >=3 of 4 control IPs unreachable = filtering
            if (reachable <= 1) ProbeResult.POSITIVE else ProbeResult.NEGATIVE
        } ?: ProbeResult.ERRORED

    enum class ProbeResult { POSITIVE, NEGATIVE, ERRORED }

    companion object {
        private const val TAG = "DetectorImpl"
        private const val INITIAL_DELAY_MS = 1_500L
        private const val PERIODIC_INTERVAL_MS = 30L * 60L * 1000L
        private const val PROBE_TIMEOUT_MS = 4_000L
        // Each target can be pointed elsewhere with a system property (README, "Settings").
        private val HEALTH_URL = System.getProperty("sync.probe.healthUrl", "https://status.example/api/health")
        private val PROBE_HOST = System.getProperty("sync.probe.dnsHost", "cloudflare-dns.com")

        internal val CONTROL_IPS = System.getProperty("sync.probe.controlIps", "1.1.1.1,8.8.8.8,9.9.9.9,208.67.222.222").split(',')

        private const val THROTTLE_SAMPLE_WINDOW = 5
        private const val THROTTLE_FACTOR = 3
        /**
         * Timeout handed to the freeze probe.
         */
        private const val FREEZE_PROBE_TIMEOUT_MS = 12_000L
    }
}
