package org.evvato.sync.network.tunnel

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.evvato.sync.network.byedpi.ByeDpiProxy
import org.evvato.sync.network.router.TunnelMethod

/**
 * In-process byedpi bypass proxy on a dynamically-picked loopback SOCKS port.
 *
 * Lifecycle invariants enforced here so callers stay simple:
 *  - [activate] is idempotent-by-stop: switching methods tears the current
 *    proxy down first.
 *  - State is observable via [state]. After a crashloop the state is CRASHED
 *    and [activate] refuses to start until the 90 s cooldown elapses.
 */
class ByeDpiEngine(private val scope: CoroutineScope) {

    enum class State { STOPPED, STARTING, READY, CRASHED }

    private val _state = MutableStateFlow(State.STOPPED)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _socksPort = MutableStateFlow<Int?>(null)
    val socksPort: StateFlow<Int?> = _socksPort.asStateFlow()

    /** Held only around activate/stop. */
    private val mutex = Mutex()

    /** Job holding the byedpi proxy main loop (ByeDpiProxy.startProxy is blocking). */
    private var proxyJob: Job? = null

    /** Native handle obtained from createSocket(); used by stopProxy() to cancel. */
    private var currentFd: Int = -1

    /** Tracks natural-death events for crashloop detection. */
    private val deathLog = ArrayDeque<Long>()

    /** Wall-clock timestamp of the most-recent CRASHED entry — used to enforce
     *  the 90s cooldown. */
    private var crashedAtMs: Long = 0L

    companion object {
        private const val TAG = "ByeDpiEngine"
        /** activate() refuses retry-attempts for this many ms after CRASHED entry. */
        private const val CRASHED_COOLDOWN_MS = 90_000L
    }

    /**
     * Start byedpi with [method]'s argv. If a previous proxy is running, it
     * is stopped first. Returns when the proxy is accepting connections or
     * after a 3 s timeout (the proxy is stopped again on failure).
     */
    suspend fun activate(method: TunnelMethod) {
        // The lock stays held through createSocket, the 3 s port probe and the up to 2 s join in
        // stopUnlocked(). A concurrent stop() can wait for several seconds.
        mutex.withLock {
            require(method.byeDpiArgs != null) {
                "activate() called with a non-LOCAL_BYEDPI method (byeDpiArgs is null)"
            }
            // Honor CRASHED cooldown: refuse retry-attempts until it expires.
            // stop() still resets the state to STOPPED.
            if (_state.value == State.CRASHED) {
                val sinceCrash = System.currentTimeMillis() - crashedAtMs
                if (sinceCrash < CRASHED_COOLDOWN_MS) {
                    // Integer division rounds down. For example, sinceCrash = 30_500 reports 59s
                    // left.
                    Log.w(TAG, "activate() refused — CRASHED (${(CRASHED_COOLDOWN_MS - sinceCrash) / 1000}s cooldown left)")
                    return
                }
                Log.i(TAG, "byedpi CRASHED cooldown elapsed — clearing deathLog, retrying")
                // Clearing the log stops the old deaths from counting toward a new crashloop right
                // after retrying.
                deathLog.clear()
                _state.value = State.STOPPED
            }
            // This also resets state to STOPPED, which the proxyJob observer reads as a clean
            // shutdown of any previous proxy.
            stopUnlocked()

            // The probe socket is closed before byedpi binds, so another process could take the
            // port in between. That would show up as a waitForPort timeout.
            val port = pickFreePort()
            _state.value = State.STARTING
            val proxy: ByeDpiProxy = try {
                ByeDpiProxy()
            } catch (t: Throwable) {
                // The native library could not be loaded. Surface as CRASHED
                // rather than silently never-activating.
                Log.e(TAG, "byedpi native library failed to load — entering CRASHED state", t)
                // crashedAtMs is not updated on this path. The next activate() measures the
                // cooldown from the last crashloop entry, or from 0 if there has been none.
                _state.value = State.CRASHED
                return
            }
            proxyInstance = proxy

            // The first element is the program name slot. The listener is fixed to loopback and
            // the picked port, and the method's args follow.
            val argv = (listOf(
                "ciadpi",
                "-i", "127.0.0.1",
                "-p", port.toString(),
            ) + method.byeDpiArgs).toTypedArray()

            Log.d(TAG, "activate ${method.id} on port $port")
            // createSocket() is a blocking native call: run it on the IO
            // dispatcher and translate any exception to a clean STOPPED state
            // instead of letting it propagate up the mutex.
            val fd: Int = try {
                withContext(Dispatchers.IO) { proxy.createSocket(argv) }
            } catch (ce: CancellationException) {
                // Rethrow cancellation so withLock releases the mutex and the caller sees its own
                // cancellation. Do not turn it into a STOPPED return.
                throw ce
            } catch (t: Throwable) {
                Log.e(TAG, "createSocket threw for ${method.id} — stopping", t)
                _state.value = State.STOPPED
                proxyInstance = null
                return
            }
            if (fd < 0) {
                Log.e(TAG, "createSocket failed fd=$fd for ${method.id}")
                _state.value = State.STOPPED
                proxyInstance = null
                return
            }
            currentFd = fd

            // Run the blocking ByeDpiProxy.startProxy() in a background
            // coroutine; it returns when the proxy stops.
            proxyJob = scope.launch(Dispatchers.IO) {
                // The -1 on throw is only logged. Whether the death is recorded depends on state,
                // not on the result value.
                val result = try {
                    proxy.startProxy(fd)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    Log.w(TAG, "startProxy threw for ${method.id}: ${t.message}")
                    -1
                }
                // Only record a death if it was unexpected. stopUnlocked()
                // sets STOPPED before stopping the proxy, so a STOPPED
                // sentinel here means a clean shutdown, not a crash.
                if (_state.value != State.STOPPED && proxyInstance === proxy) {
                    recordDeath()
                }
                Log.d(TAG, "startProxy returned $result for ${method.id}")
            }

            // Wait up to 3 s for the listener to come up.
            val ok = withContext(Dispatchers.IO) { waitForPort(port, timeoutMs = 3_000) }
            if (!ok) {
                Log.e(TAG, "byedpi port $port not listening within 3 s for ${method.id}")
                stopUnlocked()
                return
            }
            // The port is published only after a real TCP connect succeeds, so observers never see
            // a port that is not listening yet.
            _socksPort.value = port
            _state.value = State.READY
            Log.i(TAG, "byedpi READY on socks $port (${method.id})")
        }
    }

    suspend fun stop() {
        mutex.withLock { stopUnlocked() }
    }

    /** Caller MUST hold [mutex]. */
    private suspend fun stopUnlocked() {
        val job = proxyJob
        // All fields are cleared before any suspension, so a repeated call finds nothing left to
        // stop.
        proxyJob = null
        val fd = currentFd
        currentFd = -1
        val proxy = proxyInstance
        proxyInstance = null
        // Set STOPPED BEFORE closing the fd so the proxyJob's completion
        // observer (which checks `_state.value != STOPPED`) can reliably
        // distinguish clean teardown from a crash that needs recording.
        _state.value = State.STOPPED
        _socksPort.value = null
        // Stop the native proxy worker so the proxyJob does not outlive stop().
        if (fd >= 0 && proxy != null) {
            // A failing native stop is ignored so that teardown still reaches the join below.
            runCatching { proxy.stopProxy(fd) }
        }
        if (job != null) {
            withContext(Dispatchers.IO) {
                val t0 = System.currentTimeMillis()
                // withTimeoutOrNull returns null only on timeout. A completed join yields Unit.
                val finished = withTimeoutOrNull(2_000) { job.join() }
                if (finished == null) {
                    job.cancel()
                    Log.w(TAG, "byedpi proxyJob did not finish within 2 s; cancelled")
                }
                val elapsed = System.currentTimeMillis() - t0
                Log.d(TAG, "byedpi stop took ${elapsed}ms")
            }
        }
    }

    /** Records one natural byedpi death; flips to CRASHED on the 5th death
     *  within 60 s. The natural-death path only ever runs from the proxyJob
     *  observer, never from the explicit stop() path — see the proxyJob
     *  block above for the distinction. */
    private fun recordDeath() {
        val now = System.currentTimeMillis()
        deathLog.addLast(now)
        // Worked example: deaths at 0, 10, 20, 30 and 40 s leave five entries, so the fifth flips
        // to CRASHED. A death at 61 s first drops the 0 s entry, because 61_000 - 0 > 60_000. An
        // entry exactly 60 s old is kept.
        while (deathLog.isNotEmpty() && now - deathLog.first() > 60_000) {
            deathLog.removeFirst()
        }
        // Both branches clear the port because the listener is gone either way.
        if (deathLog.size >= 5) {
            Log.e(TAG, "byedpi crashloop detected (5 deaths in 60 s) — entering CRASHED state (90s cooldown)")
            _state.value = State.CRASHED
            crashedAtMs = now
            _socksPort.value = null
        } else {
            // Single death: drop back to STOPPED so the user can retry. The
            // CRASHED threshold catches actual crashloops.
            _state.value = State.STOPPED
            _socksPort.value = null
        }
    }

    /** Probe until the port accepts a TCP connect or [timeoutMs] elapses. */
    private suspend fun waitForPort(port: Int, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Any connect failure counts as "not listening yet".
            val connected = runCatching {
                // Each attempt gets a 200 ms connect timeout plus a 100 ms pause, so a 3 s budget
                // allows about ten probes. use() closes every probe socket.
                java.net.Socket().use { sock ->
                    sock.connect(
                        java.net.InetSocketAddress("127.0.0.1", port),
                        200,
                    )
                    sock.isConnected
                }
            }.getOrDefault(false)
            if (connected) return true
            // delay is cancellable, so cancelling activate() ends the probe loop early.
            delay(100)
        }
        return false
    }

    private fun pickFreePort(): Int {
        // Bind to port 0 to let the kernel pick; close immediately and reuse.
        // There is a small race window; for our single-instance use that's fine.
        return java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
    }

    /** Proxy wrapper of the current activation; held so stop() can cancel
     *  the blocked startProxy() loop via stopProxy(). */
    private var proxyInstance: ByeDpiProxy? = null
}
