package org.evvato.sync.ui.screens.settings.diagnostics

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.evvato.sync.data.repository.OutboxWorker
import org.evvato.sync.network.DohResolver
import org.evvato.sync.network.byedpi.ByeDpiProxy
import org.evvato.sync.network.router.FreezeOutcome
import org.evvato.sync.network.router.Transport
import org.evvato.sync.network.router.TunnelSelector
import org.evvato.sync.network.router.TunnelSelectorState
import org.evvato.sync.network.tunnel.VpnDetector
import org.evvato.sync.network.tunnel.XrayEngine
import org.evvato.sync.network.ws.WsManager
import org.evvato.sync.util.LogRedact

/**
 * ViewModel for the system-tests screen.
 *
 * Maps test ids to probe invocations (most of them in [CensorshipDiagnosticTests]),
 * owns the per-test status + [DiagnosticPayload] state, and serialises the
 * structured copy-to-clipboard report.
 */
@HiltViewModel
class SystemTestsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val xrayEngine: XrayEngine,
    private val tunnelSelector: TunnelSelector,
    private val wsManager: WsManager,
    private val vpnDetector: VpnDetector,
    private val db: org.evvato.sync.data.local.SyncDatabase,
    private val outboxRepository: org.evvato.sync.data.repository.OutboxRepository,
    private val shieldController: org.evvato.sync.network.shield.ShieldController,
    private val forensicsReportWriter: org.evvato.sync.network.shield.ForensicsReportWriter,
    private val dohResolver: org.evvato.sync.network.DohResolver,
    private val censorshipTests: CensorshipDiagnosticTests,
) : ViewModel() {

    // ── Test status ──────────────────────────────────────────────────────────

    sealed interface TestStatus {
        data object Idle : TestStatus
        data object Running : TestStatus
        data class Ok(val label: String) : TestStatus
        data class Fail(val message: String) : TestStatus
    }

    private val _statuses = MutableStateFlow<Map<String, TestStatus>>(
        ALL_TESTS.associateWith { TestStatus.Idle },
    )
    val statuses: StateFlow<Map<String, TestStatus>> = _statuses.asStateFlow()

    /**
     * Per-test structured payload, populated via [toStatus] by the
     * [CensorshipDiagnosticTests]-backed probes and serialised into the
     * copy-report. Tests that only emit a human label leave their entry absent.
     */
    private val payloads = mutableMapOf<String, DiagnosticPayload>()

    private val activeJobs = mutableMapOf<String, Job>()

    private var sequentialJob: Job? = null

    // ── Public API ───────────────────────────────────────────────────────────

    /** Kick off [testId] in parallel with any other in-flight tests. */
    fun runTest(testId: String) {
        // A rerun cancels the previous job for the same id and drops its payload, so a probe never
        // mixes results from two runs.
        activeJobs[testId]?.cancel()
        payloads.remove(testId)
        activeJobs[testId] = viewModelScope.launch {
            setStatus(testId, TestStatus.Running)
            val result = try {
                executeTest(testId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Error text is redacted and cut to 60 characters before it reaches the UI and the
                // copied report.
                TestStatus.Fail(LogRedact.redact(e.message)?.take(60) ?: "unknown error")
            } finally {
                // Runs on success, failure and cancellation alike; the last probe still running
                // stops a ByeDPI proxy started by a probe, so it does not outlive them; a failure
                // during shutdown is swallowed so it cannot replace the test result.
                val self = coroutineContext[Job]
                if (activeJobs.values.none { it !== self && it.isActive }) {
                    runCatching { probesShutdown() }
                }
            }
            setStatus(testId, result)
        }
    }

    /**
     * Stopping resets the entry to Idle and drops its payload, so the derived baselines and the
     * verdict stop seeing that test.
     */
    fun stopTest(testId: String) {
        sequentialJob?.cancel()
        activeJobs[testId]?.cancel()
        activeJobs.remove(testId)
        payloads.remove(testId)
        setStatus(testId, TestStatus.Idle)
    }

    /**
     * Run the safe battery: every test except [TEST_NETWORK_FORENSICS], which
     * runs only via the explicit [runAllIncludingDisruptive] entry point.
     */
    fun runAll() {
        runSequential(SAFE_TESTS)
    }

    /** Opt-in run that also includes the disruptive [TEST_NETWORK_FORENSICS] test. */
    fun runAllIncludingDisruptive() {
        runSequential(ALL_TESTS)
    }

    /**
     * Every test is reset first so that results from an earlier run cannot leak into the
     * baselines; the launched loop then joins each job before starting the next, which makes the
     * battery strictly serial.
     */
    private fun runSequential(tests: List<String>) {
        tests.forEach { stopTest(it) }
        sequentialJob = viewModelScope.launch {
            for (id in tests) {
                runTest(id)
                // runTest stores the job synchronously before returning, so the lookup here finds
                // the job just launched.
                activeJobs[id]?.join()
            }
        }
    }

    internal suspend fun probesShutdown() {
        // Stop any ByeDPI proxy a test may have started.
        censorshipTests.shutdownByeDpi()
    }

    fun clearAll() {
        ALL_TESTS.forEach { stopTest(it) }
    }

    /**
     * Serialise every test's status, label and structured [DiagnosticPayload]
     * as a single JSON object and copy it to the clipboard.
     */
    fun copyReport(context: Context) {
        val statuses = _statuses.value
        val testsArray = JSONArray()
        for (id in ALL_TESTS) {
            // A test missing from the map is reported as idle.
            val status = statuses[id] ?: TestStatus.Idle
            val entry = JSONObject()
            entry.put("id", id)
            entry.put("status", statusName(status))
            entry.put("label", statusLabel(status))
            // Tests that only produced a label get no "structured" key.
            payloads[id]?.let { entry.put("structured", payloadJson(it)) }
            testsArray.put(entry)
        }
        val report = JSONObject().apply {
            put("generated_at_ms", System.currentTimeMillis())
            put("app_version", "20.06.26-19:46")
            put("tests", testsArray)
        }
        val text = report.toString(2)
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("system_tests_report", text))
    }

    /**
     * Jobs run in viewModelScope and are cancelled with it anyway; clearing the map also drops the
     * references.
     */
    override fun onCleared() {
        super.onCleared()
        activeJobs.values.forEach { it.cancel() }
        activeJobs.clear()
    }

    // ── Test implementations ─────────────────────────────────────────────────

    /** Dispatches by test id. */
    internal suspend fun executeTest(testId: String): TestStatus = when (testId) {
        TEST_XRAY -> testXray()
        TEST_TUNNEL_ROUTER -> testTunnelRouter()
        TEST_DOH -> testDoh()
        TEST_WEBSOCKET -> testWebSocket()
        TEST_BYEDPI -> testByeDpi()
        TEST_ROOM_DB -> testRoomDb()
        TEST_OUTBOX_DRAIN -> testOutboxDrain()
        TEST_NETWORK_FORENSICS -> testNetworkForensics()
        TEST_FREEZE_PROBE -> testFreezeProbe()
        TEST_FREEZE_DISCRIMINATOR -> testFreezeDiscriminator()
        TEST_METHOD_PROBER -> testMethodProber()
        TEST_THRESHOLD_DISCOVERY -> testThresholdDiscovery()
        TEST_HTTP_TRANSPORT -> testHttpTransport()
        TEST_TRANSPORT_COMBINATIONS -> testTransportCombinations()
        TEST_CONFIG_ATTEST -> testConfigAttest()
        TEST_ROUTER_ANOMALY -> testRouterAnomaly()
        TEST_VERDICT -> testVerdict()
        else -> TestStatus.Fail("unknown test id: $testId")
    }

    private suspend fun testXray(): TestStatus = withContext(Dispatchers.IO) {
        when (val state = xrayEngine.state.value) {
            XrayEngine.State.READY -> {
                val port = xrayEngine.socksPort.value
                TestStatus.Ok("READY, socks :${port ?: "?"}")
            }
            XrayEngine.State.CRASHED ->
                TestStatus.Fail("engine CRASHED (crash-loop)")
            else -> {
                // An external VPN suppresses this test; that is not a failure.
                if (vpnDetector.active.value)
                    return@withContext TestStatus.Ok("suppressed: external VPN active")
                // Engine is stopped or starting — trigger start if stopped and wait for READY.
                if (state == XrayEngine.State.STOPPED) xrayEngine.start()
                // Any exception here, including the timeout, is reported as a timeout.
                try {
                    withTimeout(5_000L) {
                        xrayEngine.state.first { it == XrayEngine.State.READY || it == XrayEngine.State.CRASHED }
                    }
                } catch (e: Exception) {
                    return@withContext TestStatus.Fail("timeout waiting for READY")
                }
                // The state is read again after the wait because it can change between the first
                // READY emission and this point.
                val ready = xrayEngine.state.value
                if (ready == XrayEngine.State.READY) {
                    val port = xrayEngine.socksPort.value
                    TestStatus.Ok("READY, socks :${port ?: "?"}")
                } else {
                    TestStatus.Fail("state=${ready} after start()")
                }
            }
        }
    }

    /** Shows the current tier selection state without triggering an election. */
    private suspend fun testTunnelRouter(): TestStatus = withContext(Dispatchers.IO) {
        when (val s = tunnelSelector.state.value) {
            is TunnelSelectorState.Idle -> TestStatus.Ok("Idle (selector not started)")
            is TunnelSelectorState.ExternalVpnActive ->
                TestStatus.Ok("External VPN active")
            is TunnelSelectorState.Selecting ->
                TestStatus.Ok("Selecting tier=${s.tier} method=${s.methodId.take(24)}")
            is TunnelSelectorState.Active ->
                TestStatus.Ok("Active tier=${s.tier} method=${s.method.id.take(24)}")
            is TunnelSelectorState.AllTiersExhausted -> {
                // Clamped at zero so a retry time already in the past shows as "retry in 0s" and
                // not a negative wait.
                val waitSec = ((s.nextRetryAtMs - System.currentTimeMillis()).coerceAtLeast(0L)) / 1000L
                TestStatus.Fail("Exhausted (retry in ${waitSec}s)")
            }
        }
    }

    /**
     * Shows the currently active tunnel method if the selector has reached `Active`.
     * Does not trigger an election — purely observational diagnostic.
     */
    private suspend fun testMethodProber(): TestStatus = withContext(Dispatchers.IO) {
        // With an external VPN the selector state is not meaningful here, so this is reported as
        // Ok rather than Fail.
        if (vpnDetector.active.value)
            return@withContext TestStatus.Ok("skipped: external VPN active")

        when (val s = tunnelSelector.state.value) {
            is TunnelSelectorState.Active -> when {
                // DIRECT tier has no local socks server.
                s.method.transport == Transport.DIRECT ->
                    TestStatus.Ok("Active method=${s.method.id.take(24)} (direct, no socks)")
                // Other tiers need a socks port; a null port is reported as an
                // engine startup bug.
                s.socksPort != null ->
                    TestStatus.Ok("Active method=${s.method.id.take(24)} port=${s.socksPort}")
                else ->
                    TestStatus.Fail("Active(${s.method.id.take(20)}) but socks port null — engine startup bug")
            }
            else -> TestStatus.Fail(
                "not Active: ${s::class.simpleName}",
            )
        }
    }

    private suspend fun testDoh(): TestStatus = withContext(Dispatchers.IO) {
        val t0 = System.currentTimeMillis()
        try {
            // DohResolver races its endpoints in parallel; a result proves the
            // race works, not a specific resolver.
            val ips = dohResolver.resolve(System.getProperty("sync.diag.dohTarget", "probe-target.example"))
            val ms = System.currentTimeMillis() - t0
            if (ips.isEmpty())
                TestStatus.Fail("all ${DohResolver.DOH_ENDPOINT_COUNT} endpoints failed in ${ms}ms")
            else
                TestStatus.Ok("${ms}ms, ${ips.size} A record(s) (parallel-raced)")
        } catch (e: Exception) {
            TestStatus.Fail(LogRedact.redact(e.message)?.take(60) ?: "network error")
        }
    }

    private suspend fun testWebSocket(): TestStatus = withContext(Dispatchers.IO) {
        // An existing connection passes immediately without calling connect() again.
        if (wsManager.connected.value)
            return@withContext TestStatus.Ok("Connected")
        wsManager.connect()
        try {
            withTimeout(5_000L) {
                wsManager.connected.first { it }
            }
            TestStatus.Ok("Connected")
        } catch (e: Exception) {
            TestStatus.Fail("not connected after 5s")
        }
    }

    private suspend fun testByeDpi(): TestStatus = withContext(Dispatchers.IO) {
        // Use a local proxy instance for this test.
        val proxy = ByeDpiProxy()
        val params = arrayOf("ciadpi", "-i", "127.0.0.1", "-p", "11080", "--split", "3")
        val fd = proxy.createSocket(params)
        if (fd < 0)
            return@withContext TestStatus.Fail("createSocket fd=$fd")
        val t0 = System.currentTimeMillis()
        // The proxy loop blocks, so it runs in its own job; the 500 ms delay gives it time to bind
        // before the client connects.
        val loopJob = viewModelScope.launch(Dispatchers.IO) { proxy.startProxy(fd) }
        val result = try {
            kotlinx.coroutines.delay(500L)
            java.net.Socket("127.0.0.1", 11080).use { s ->
                s.soTimeout = 2_000
                // SOCKS5 greeting: version 5, one auth method, "no authentication". A reply of
                // 0x05 0x00 means the proxy accepted it.
                s.getOutputStream().write(byteArrayOf(0x05, 0x01, 0x00))
                s.getOutputStream().flush()
                // read() returns -1 at end of stream, which shows up as "0x-1" in the failure
                // text.
                val b0 = s.getInputStream().read()
                val b1 = s.getInputStream().read()
                val ms = System.currentTimeMillis() - t0
                if (b0 == 0x05 && b1 == 0x00) TestStatus.Ok("SOCKS5 OK in ${ms}ms")
                else TestStatus.Fail("bad handshake: 0x${b0.toString(16)} 0x${b1.toString(16)}")
            }
        } catch (e: Exception) {
            TestStatus.Fail(LogRedact.redact(e.message)?.take(50) ?: "socket error")
        } finally {
            // The loop job is cancelled and the proxy stopped whatever the handshake result, so port
            // 11080 is free for the next run.
            loopJob.cancel()
            proxy.stopProxy(fd)
        }
        // Append the live tunnel selector state to a successful result.
        val selectorInfo = when (val s = tunnelSelector.state.value) {
            is TunnelSelectorState.Active ->
                "Selector: ${s.method.transport.name} ${s.method.id.take(24)} port=${s.socksPort}"
            else -> "Selector: ${s::class.simpleName} port=${(s as? TunnelSelectorState.Active)?.socksPort}"
        }
        when (result) {
            is TestStatus.Ok -> TestStatus.Ok("${result.label} | $selectorInfo")
            else -> result
        }
    }

    private suspend fun testRoomDb(): TestStatus = withContext(Dispatchers.IO) {
        try {
            val count = db.contactDao().countContacts()
            TestStatus.Ok("contacts: $count rows")
        } catch (e: Exception) {
            TestStatus.Fail(LogRedact.redact(e.message)?.take(60) ?: "db error")
        }
    }

    private suspend fun testOutboxDrain(): TestStatus = withContext(Dispatchers.IO) {
        fun pendingOf(byStatus: Map<String, Int>): Int =
            (byStatus["PENDING_DIRECT"] ?: 0) + (byStatus["PENDING_RELAY"] ?: 0)

        // Snapshot before. An empty PENDING snapshot is not a healthy drain: it
        // means nothing actually exercised the transport.
        val before = outboxRepository.countByStatus()
        val pendingBefore = pendingOf(before)
        // Taken from the snapshot before the drain, so the failure text shows the dead-letter
        // count from the start.
        val deadLetter = before["DEAD_LETTER"] ?: 0
        val history = "history: ${before.entries.joinToString(" ") { "${it.key}=${it.value}" }}"

        // Returning here skips the WorkManager enqueue entirely, so an empty queue never starts a
        // drain.
        if (pendingBefore == 0)
            return@withContext TestStatus.Ok("no fresh PENDING to drain (transport not exercised) | $history")

        // Kick an immediate one-shot drain via WorkManager; REPLACE so repeated
        // taps restart it.
        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Unique work with REPLACE means only one forced drain exists at a time; a repeated
            // tap cancels and restarts it.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "outbox-force-drain",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(OutboxWorker::class.java)
                    .setConstraints(constraints)
                    .build(),
            )
        } catch (e: Exception) {
            return@withContext TestStatus.Fail(
                "WorkManager enqueue failed: ${LogRedact.redact(e.message)?.take(50)}",
            )
        }

        // WorkManager runs the drain asynchronously. Poll up to 30s for PENDING
        // rows to decrease — the signal that the drain actually fired.
        val timeoutMs = 30_000L
        val pollMs = 2_000L
        var waited = 0L
        // Polls every 2 s up to 30 s, so at most 15 checks; the first check happens only after the
        // first 2 s delay.
        while (waited < timeoutMs) {
            kotlinx.coroutines.delay(pollMs)
            waited += pollMs
            val pendingNow = pendingOf(outboxRepository.countByStatus())
            // Any drop below the starting count counts as success, even if rows remain; for
            // example 5 pending falling to 3 reports "drained 2/5".
            if (pendingNow < pendingBefore) {
                return@withContext TestStatus.Ok(
                    "drained ${pendingBefore - pendingNow}/$pendingBefore pending NOW in ${waited / 1000}s | $history",
                )
            }
        }
        val pendingFinal = pendingOf(outboxRepository.countByStatus())
        TestStatus.Fail(
            "stuck: $pendingFinal/$pendingBefore pending did NOT drain in 30s (dead_letter=$deadLetter) | $history",
        )
    }

    // ── Leg-probe + verdict probes ──────────────────────────────────────────
    // Each delegates to [CensorshipDiagnosticTests] and stores the returned
    // [DiagnosticPayload] so it is included in the copy-report.

    /** Stores the probe's payload (if any) and maps its label to an OK/Fail status. */
    private fun toStatus(
        result: CensorshipDiagnosticTests.DiagResult,
        testId: String,
    ): TestStatus {
        // A probe without a payload leaves any earlier entry untouched, but runTest has already
        // removed it at the start of the run.
        result.payload?.let { payloads[testId] = it }
        return if (result.ok) TestStatus.Ok(result.label) else TestStatus.Fail(result.label)
    }

    private suspend fun testFreezeProbe(): TestStatus =
        toStatus(censorshipTests.freezeProbe(), TEST_FREEZE_PROBE)

    private suspend fun testFreezeDiscriminator(): TestStatus =
        toStatus(censorshipTests.freezeDiscriminator(), TEST_FREEZE_DISCRIMINATOR)

    private suspend fun testThresholdDiscovery(): TestStatus =
        toStatus(censorshipTests.thresholdDiscovery(), TEST_THRESHOLD_DISCOVERY)

    private suspend fun testHttpTransport(): TestStatus =
        toStatus(censorshipTests.httpTransport(), TEST_HTTP_TRANSPORT)

    private suspend fun testTransportCombinations(): TestStatus =
        toStatus(censorshipTests.transportCombinations(), TEST_TRANSPORT_COMBINATIONS)

    private suspend fun testConfigAttest(): TestStatus =
        toStatus(censorshipTests.configAttest(), TEST_CONFIG_ATTEST)

    private fun testRouterAnomaly(): TestStatus {
        // Two baselines derived from results observed earlier this run:
        //  • byeDpiPenetrates — ByeDPI got through in a transport probe or forensics.
        //  • directHealthy — a Clean direct leg or a Clean own side of the
        //    freeze-probe control comparison.
        val byeDpiPenetrates = byeDpiPenetratesThisRun()
        val directHealthy = directHealthyThisRun()
        return toStatus(
            censorshipTests.routerAnomaly(byeDpiPenetrates, directHealthy),
            TEST_ROUTER_ANOMALY,
        )
    }

    /**
     * Reads only results already in the status map, so it depends on running after the freeze,
     * discriminator, DoH, WebSocket, transport and router-anomaly tests; run alone it sees their
     * Idle entries as absent evidence.
     */
    private fun testVerdict(): TestStatus {
        val s = _statuses.value
        val freezePayload = completedPayload(s, TEST_FREEZE_PROBE)
        val disc = completedPayload(s, TEST_FREEZE_DISCRIMINATOR)?.discrimination
        val techniques = freezePayload?.techniques ?: emptySet<DiagnosticPayload.Technique>()
        val dohFailed = isFail(s, TEST_DOH)
        val freezeOrRst = DiagnosticPayload.Technique.FREEZE in techniques ||
            DiagnosticPayload.Technique.RST_MIDSTREAM in techniques
        val originUnreachable = DiagnosticPayload.Technique.ORIGIN_UNREACHABLE in techniques
        // With no freeze payload the control is treated as NO_CONTROL rather than as a clean
        // comparison.
        val control = freezePayload?.controlComparison?.classification ?: ControlComparison.Classification.NO_CONTROL
        return toStatus(
            censorshipTests.verdict(
                CensorshipDiagnosticTests.VerdictInputs(
                    dohFailed,
                    freezeOrRst,
                    originUnreachable,
                    control,
                    disc == FreezeDiscrimination.PER_FLOW_5TUPLE_RESETS,
                    disc == FreezeDiscrimination.PER_FLOW_PERSISTS,
                    byeDpiPenetratesThisRun(),
                    isFail(s, TEST_ROUTER_ANOMALY),
                    isFail(s, TEST_WEBSOCKET),
                ),
            ),
            TEST_VERDICT,
        )
    }

    // ── Network forensics ───────────────────────────────────────────────────

    /** Runs the network forensics and saves the report through the forensics report writer. */
    private suspend fun testNetworkForensics(): TestStatus = withContext(Dispatchers.IO) {
        try {
            val report = shieldController.runForensics()
            // A failed save still yields an Ok status; the save error is only appended to the
            // label.
            val saveInfo = when (val s = forensicsReportWriter.save(report)) {
                is org.evvato.sync.network.shield.ForensicsReportWriter.SaveResult.Ok ->
                    " | saved: ${s.filename}"
                is org.evvato.sync.network.shield.ForensicsReportWriter.SaveResult.Error ->
                    " | save FAILED: ${LogRedact.redact(s.reason)?.take(40)}"
            }
            TestStatus.Ok(report.summary() + saveInfo)
        } catch (e: Exception) {
            TestStatus.Fail(LogRedact.redact(e.message)?.take(60) ?: "forensics error")
        }
    }

    // ── Derived-baseline helpers ────────────────────────────────────────────

    /** True when a completed transport probe or the forensics label shows ByeDPI getting through this run. */
    private fun byeDpiPenetratesThisRun(): Boolean {
        val s = _statuses.value
        // A ByeDPI winner in a completed transport comparison.
        val winnerByePayload = listOf(TEST_TRANSPORT_COMBINATIONS, TEST_HTTP_TRANSPORT).any {
            censorshipTests.byeDpiPenetrates(completedPayload(s, it))
        }
        // The forensics label carries per-tunnel winners as `<tunnel>:<wins>/<total>`;
        // a non-zero byedpi win count also counts.
        val forensicsLabel = (s[TEST_NETWORK_FORENSICS] as? TestStatus.Ok)?.label ?: ""
        // Only the win count in the first group is used; for example "byedpi:2/5" gives 2 and
        // counts, "byedpi:0/5" gives 0 and does not. A missing or non-Ok forensics entry gives an
        // empty label and so 0.
        val byeDpiWinnerForensics = Regex("""byedpi:(\d+)/(\d+)""").find(forensicsLabel)
            ?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
        return winnerByePayload || byeDpiWinnerForensics > 0
    }

    /** True when a Clean direct leg or a Clean own side of the freeze-probe control comparison was observed this run. */
    private fun directHealthyThisRun(): Boolean {
        val s = _statuses.value
        val cleanDirect = listOf(TEST_HTTP_TRANSPORT, TEST_TRANSPORT_COMBINATIONS).any {
            val p = completedPayload(s, it)
            // Only a Clean outcome on the DIRECT leg counts; Frozen, Truncated, Failed or an
            // absent leg all leave this false.
            p?.transports?.get(DiagnosticPayload.TransportLeg.DIRECT) is FreezeOutcome.Clean
        }
        val freezePayload = completedPayload(s, TEST_FREEZE_PROBE)
        val oursClean = freezePayload?.controlComparison?.oursOutcome is FreezeOutcome.Clean
        return cleanDirect || oursClean
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun completedPayload(s: Map<String, TestStatus>, id: String): DiagnosticPayload? =
        if (s[id] is TestStatus.Ok || s[id] is TestStatus.Fail) payloads[id] else null

    private fun isFail(s: Map<String, TestStatus>, id: String): Boolean = s[id] is TestStatus.Fail

    internal fun setStatus(testId: String, status: TestStatus) {
        // Each update replaces the whole map so StateFlow observers see a new value; mutating the
        // map in place would not emit.
        _statuses.value = _statuses.value + (testId to status)
    }

    private fun statusName(s: TestStatus) = when (s) {
        is TestStatus.Idle -> "idle"
        is TestStatus.Running -> "running"
        is TestStatus.Ok -> "ok"
        is TestStatus.Fail -> "fail"
    }

    private fun statusLabel(s: TestStatus) = when (s) {
        is TestStatus.Ok -> s.label
        is TestStatus.Fail -> s.message
        else -> ""
    }

    /**
     * Optional fields are written only when present, so absent keys mean the probe did not report
     * them rather than zero.
     */
    private fun payloadJson(p: DiagnosticPayload): JSONObject = JSONObject().apply {
        if (p.techniques.isNotEmpty())
            put("techniques", JSONArray(p.techniques.map { it.name }))
        p.bytesBeforeStall?.let { put("bytes_before_stall", it) }
        p.discoveredThresholdBytes?.let { put("discovered_threshold_bytes", it) }
        p.discrimination?.let { put("discrimination", it.name) }
        p.networkSlot?.let { put("network_slot", it) }
        p.repeatCount?.let { put("repeat_count", it) }
        p.agreementCount?.let { put("agreement_count", it) }
        if (p.transports.isNotEmpty()) {
            val tObj = JSONObject()
            p.transports.forEach { (leg, outcome) -> tObj.put(leg.name, outcomeName(outcome)) }
            put("transports", tObj)
        }
        p.controlComparison?.let { cc ->
            put("control", JSONObject().apply {
                put("classification", cc.classification.name)
                put("ours", outcomeName(cc.oursOutcome))
                put("control", outcomeName(cc.controlOutcome))
                cc.controlHost?.let { put("control_host", it) }
            })
        }
    }

    /**
     * Each outcome is written as "kind:value", for example "frozen:4096" for a stall after 4096
     * bytes.
     */
    private fun outcomeName(o: FreezeOutcome): String = when (o) {
        is FreezeOutcome.Clean     -> "clean:${o.fullBytes}"
        is FreezeOutcome.Frozen    -> "frozen:${o.bytesBeforeStall}"
        is FreezeOutcome.Truncated -> "truncated:${o.bytesBeforeCut}"
        is FreezeOutcome.Failed    -> "failed:${o.reason}"
    }

    companion object {
        const val TEST_XRAY = "xray"
        const val TEST_TUNNEL_ROUTER = "tunnel_router"
        const val TEST_DOH = "doh"
        const val TEST_WEBSOCKET = "websocket"
        const val TEST_BYEDPI = "byedpi"
        const val TEST_ROOM_DB = "room_db"
        const val TEST_OUTBOX_DRAIN = "outbox_drain"
        const val TEST_NETWORK_FORENSICS = "network_forensics"
        const val TEST_FREEZE_PROBE = "freeze_probe"
        const val TEST_FREEZE_DISCRIMINATOR = "freeze_discriminator"
        const val TEST_METHOD_PROBER = "method_prober"
        const val TEST_THRESHOLD_DISCOVERY = "threshold_discovery"
        const val TEST_HTTP_TRANSPORT = "http_transport"
        const val TEST_TRANSPORT_COMBINATIONS = "transport_combinations"
        const val TEST_CONFIG_ATTEST = "config_attest"
        const val TEST_ROUTER_ANOMALY = "router_anomaly"
        const val TEST_VERDICT = "verdict"

        /**
         * The order is the run order of runSequential and it matters: router_anomaly reads the
         * transport and freeze payloads, and verdict reads nearly every earlier result, so both
         * must stay after the tests they consume.
         */
        val ALL_TESTS = listOf(
            TEST_XRAY, TEST_TUNNEL_ROUTER, TEST_METHOD_PROBER, TEST_DOH, TEST_WEBSOCKET,
            TEST_BYEDPI, TEST_ROOM_DB, TEST_OUTBOX_DRAIN,
            TEST_FREEZE_PROBE, TEST_FREEZE_DISCRIMINATOR, TEST_THRESHOLD_DISCOVERY,
            TEST_HTTP_TRANSPORT, TEST_TRANSPORT_COMBINATIONS, TEST_CONFIG_ATTEST,
            // Disruptive test, run before the two tests that read its result. Excluded from the default safe battery
            // (runAll), only reachable via the opt-in runAllIncludingDisruptive.
            TEST_NETWORK_FORENSICS,
            TEST_ROUTER_ANOMALY, TEST_VERDICT,
        )

        /** Safe battery (default): every test except the disruptive network-forensics test. */
        val SAFE_TESTS = ALL_TESTS.filterNot { it == TEST_NETWORK_FORENSICS }

        private const val SHORT_POLL_TIMEOUT_S = 3
        private const val FREEZE_TIMEOUT_MS = 15_000L
    }
}
