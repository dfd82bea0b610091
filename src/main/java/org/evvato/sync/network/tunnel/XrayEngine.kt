package org.evvato.sync.network.tunnel

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.evvato.sync.network.router.MethodConfigBuilder
import org.evvato.sync.network.router.TunnelMethod

/**
 * Spawns xray-core as an unprivileged subprocess with a localhost SOCKS5
 * proxy.
 *
 * Lifecycle:
 * - [start] spawns the subprocess and waits for its SOCKS port
 * - [stop] kills it cleanly
 * - On subprocess death, exponential backoff restart; enters CRASHED
 *   after 5 deaths in 60 s (crashloop).
 */
class XrayEngine(
    private val context: Context,
    private val endpoints: () -> List<TunnelLayer>,
    private val vpnDetector: VpnDetector,
    private val scope: CoroutineScope,
) {

    enum class State { STOPPED, STARTING, READY, CRASHED }

    private val _state = MutableStateFlow(State.STOPPED)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _socksPort = MutableStateFlow<Int?>(null)
    val socksPort: StateFlow<Int?> = _socksPort.asStateFlow()

    /** Metrics endpoint port. */
    val metricsPort: Int = pickFreePort()

    /**
     * SOCKS port xray is configured to listen on.  Reassigned on each
     * [start] and [activateMethod] call.  @Volatile because it is read
     * from the IO thread without the mutex.
     */
    @Volatile
    private var socksPortValue: Int = pickFreePort()

    private val mutex = Mutex()
    private val deathLog = ArrayDeque<Long>()
    private var process: Process? = null
    private var supervisorJob: Job? = null

    /** Method-aware config state (for [activateMethod]).  When null,
     *  the engine uses the static XrayConfigBuilder path.
     *  @Volatile because written by [activateMethod] (coroutine context)
     *  and read by spawnAndWait (IO thread). */
    @Volatile
    private var activeMethod: org.evvato.sync.network.router.TunnelMethod? = null

    /** When did we enter CRASHED state?  Used by [crashedCooldownBlocks]:
     *  after [CRASHED_COOLDOWN_MS] we clear the death log and retry. */
    private var crashedAtMs: Long = 0L

    init {
        // Stop xray the moment the system VPN comes up.  Debounced to
        // 500 ms so rapid VPN flaps don't stop xray on every bounce.
        scope.launch {
            vpnDetector.active
                .debounce(500)
                .collect { vpnOn ->
                    if (vpnOn && _state.value != State.STOPPED) {
                        Log.i(TAG, "system VPN active — stopping xray")
                        stop()
                    }
                }
        }
    }

    /** Start xray with a fresh config. Idempotent. */
    suspend fun start() = mutex.withLock {
        if (_state.value == State.READY || _state.value == State.STARTING) return@withLock
        if (crashedCooldownBlocks("start")) return@withLock
        // Refuse to start while the system VPN is active.
        if (vpnDetector.active.value) {
            Log.i(TAG, "start() suppressed — system VPN active")
            return@withLock
        }
        // Pick a fresh port on every start.
        socksPortValue = pickFreePort()
        _state.value = State.STARTING
        supervisorJob = scope.launch { supervise() }
    }

    /** Stop xray cleanly. */
    suspend fun stop() = mutex.withLock {
        stopUnlocked()
    }

    private suspend fun stopUnlocked() {
        // Cancel the supervisor first so it does not restart xray after the destroy() below.
        supervisorJob?.cancel()
        supervisorJob = null
        val p = process
        process = null
        // Set state and socksPort before destroy() so no observer sees
        // a populated socksPort backed by a dying process.
        _state.value = State.STOPPED
        _socksPort.value = null
        if (p != null) {
            // SIGTERM with a bounded 2 s wait, then upgrade to SIGKILL.
            withContext(Dispatchers.IO) {
                val t0 = System.currentTimeMillis()
                runCatching { p.destroy() }  // SIGTERM
                val cleanShutdown = try {
                    p.waitFor(2, TimeUnit.SECONDS)
                } catch (_: InterruptedException) {
                    false
                }
                if (!cleanShutdown) {
                    runCatching { p.destroyForcibly() }  // SIGKILL
                    runCatching { p.waitFor(1, TimeUnit.SECONDS) }
                    Log.w(TAG, "xray needed SIGKILL after SIGTERM timeout")
                }
                Log.d(TAG, "xray stop took ${System.currentTimeMillis() - t0}ms")
            }
        }
    }

    private suspend fun supervise() {
        var backoffMs = 1000L
        while (true) {
            try {
                spawnAndWait()
            } catch (e: CancellationException) {
                // start()/stop() canceled the supervisor — bail cleanly.
                throw e
            } catch (t: Throwable) {
                // Keep the supervisor loop alive whatever spawnAndWait throws.
                Log.w(TAG, "spawnAndWait threw: ${t.javaClass.simpleName}: ${t.message}")
            }

            // stop() deliberately killed the subprocess — leave the supervisor loop
            // instead of counting it as a death and respawning.
            if (_state.value == State.STOPPED) return

            val now = System.currentTimeMillis()
            deathLog.addLast(now)
            while (deathLog.isNotEmpty() && now - deathLog.first() > 60_000) {
                deathLog.removeFirst()
            }
            if (deathLog.size >= 5) {
                Log.e(TAG, "Crashloop detected (5 deaths in 60 s) — entering CRASHED state (90s cooldown)")
                _state.value = State.CRASHED
                crashedAtMs = System.currentTimeMillis()
                _socksPort.value = null
                return
            }
            Log.w(TAG, "xray died, restarting in ${backoffMs}ms")
            delay(backoffMs)
            backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
        }
    }

    private suspend fun spawnAndWait() = withContext(Dispatchers.IO) {
        val configFile = writeConfig()
        val binary = File(context.applicationInfo.nativeLibraryDir, "libxray.so")
        // If the bundled binary is missing, mark CRASHED and bail.
        if (!binary.exists()) {
            Log.e(TAG, "libxray.so not found at ${binary.absolutePath}")
            _state.value = State.CRASHED
            crashedAtMs = System.currentTimeMillis()
            return@withContext
        }
        val pb = ProcessBuilder(binary.absolutePath, "run", "-config", configFile.absolutePath)
            .directory(context.filesDir)
            .redirectErrorStream(true)

        val p = pb.start()
        process = p
        // Cancelled while the config was written: do not leave this child running.
        if (!isActive) {
            if (process === p) process = null
            runCatching { p.destroyForcibly() }
            return@withContext
        }

        // Stream xray logs to logcat for debugging.
        scope.launch(Dispatchers.IO) {
            try {
                p.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line -> Log.d(TAG, "[xray] $line") }
                }
            } catch (e: IOException) {
                Log.d(TAG, "stdout drain ended (${e.javaClass.simpleName}): ${e.message}")
            } catch (t: Throwable) {
                Log.w(TAG, "stdout drain ended unexpectedly", t)
            }
        }

        // Probe the SOCKS port until it accepts connections.
        val port = socksPortValue
        val bound = waitForPort(port, 5_000)
        if (bound) {
            _socksPort.value = socksPortValue
            _state.value = State.READY
            Log.i(TAG, "xray READY on socks $socksPortValue, metrics $metricsPort")
        } else {
            Log.e(TAG, "xray did not bind socks port within timeout")
            p.destroy()
        }
        p.waitFor()
        if (_state.value != State.STOPPED) {
            // Unexpected exit — supervisor will retry.
            _state.value = State.STARTING
            _socksPort.value = null
        }
    }

    /**
     * Returns the currently-active tunnel method, or null if no method
     * has been activated yet.
     */
    fun getActiveMethod(): TunnelMethod? = activeMethod

    /**
     * Activate a method-aware config.  The xray subprocess is restarted:
     *  1. Set [activeMethod] and stop the running subprocess.
     *  2. Reassign [socksPortValue] to a fresh free port.
     *  3. Build the new config from the provided [TunnelMethod] via
     *     [MethodConfigBuilder] and write it to disk.
     *  4. Unless the system VPN is active, set [_state] = STARTING and
     *     re-launch the supervisor.
     *
     * No-op while the CRASHED cooldown is active.
     */
    suspend fun activateMethod(method: TunnelMethod) = mutex.withLock {
        if (crashedCooldownBlocks("activateMethod")) return@withLock
        activeMethod = method
        stopUnlocked()
        // Pick the new port after stopUnlocked has flipped state to STOPPED.
        socksPortValue = pickFreePort()
        val layers: List<TunnelLayer> = endpoints()
        val cfg = MethodConfigBuilder.build(method, layers, socksPortValue, metricsPort)
        File(context.filesDir, "xray_engine_config.json").writeText(cfg)
        // If VPN is currently up — don't restart.
        if (vpnDetector.active.value) return@withLock
        _state.value = State.STARTING
        supervisorJob = scope.launch { supervise() }
    }

    /**
     * Returns true if a start/activate call should be blocked because
     * the engine is in [State.CRASHED] AND the [CRASHED_COOLDOWN_MS]
     * window has not yet elapsed.
     *
     * If the cooldown HAS elapsed AND the state is CRASHED, this method
     * clears the [deathLog], flips state to STOPPED (so the caller's
     * normal flow can proceed), and returns false.
     */
    private fun crashedCooldownBlocks(caller: String): Boolean {
        if (_state.value != State.CRASHED) return false
        val sinceCrash = System.currentTimeMillis() - crashedAtMs
        if (sinceCrash < CRASHED_COOLDOWN_MS) {
            Log.w(TAG, "$caller() refused — CRASHED (${(CRASHED_COOLDOWN_MS - sinceCrash) / 1000}s cooldown left)")
            return true
        }
        Log.i(TAG, "xray CRASHED cooldown elapsed — clearing deathLog, retrying ($caller)")
        deathLog.clear()
        _state.value = State.STOPPED
        return false
    }

    private fun writeConfig(): File {
        val f = File(context.filesDir, "xray_engine_config.json")
        // If activateMethod was called at least once, regenerate via
        // the method-aware builder; otherwise fall back to the static
        // XrayConfigBuilder.
        val method = activeMethod
        if (method == null) {
            val legacy = XrayConfigBuilder.build(
                endpoints(),
                socksPortValue,
                metricsPort,
            )
            f.writeText(legacy)
        } else {
            // Hand the static endpoints list directly to the builder.
            val staticLayers = endpoints()
            val cfg = MethodConfigBuilder.build(
                method,
                staticLayers,
                socksPortValue,
                metricsPort,
            )
            f.writeText(cfg)
        }
        return f
    }

    private suspend fun waitForPort(port: Int, timeoutMs: Long): Boolean {
        // A successful TCP connect() is the readiness signal; no bytes
        // are sent.  Each attempt times out after 200 ms, and the outer
        // [timeoutMs] bounds the total wait.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val connected = runCatching {
                Socket().use { s ->
                    s.connect(InetSocketAddress("127.0.0.1", port), 200)
                    s.isConnected
                }
            }.getOrDefault(false)
            if (connected) return true
            delay(100)
        }
        return false
    }

    private fun pickFreePort(): Int {
        // Bind to the loopback address explicitly.
        return ServerSocket(
            /* port = */ 0,
            /* backlog = */ 1,
            /* bindAddr = */ InetAddress.getLoopbackAddress(),
        ).use { it.localPort }
    }

    companion object {
        private const val TAG = "XrayEngine"

        /**
         * How long the engine stays in CRASHED state before the next
         * start/activate call is allowed to retry.
         */
        private const val CRASHED_COOLDOWN_MS: Long = 90_000L
    }

}
