package org.evvato.sync.network.ws

import android.util.Log

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop

import org.evvato.sync.network.NetworkMonitor
import org.evvato.sync.network.ProxyProvider

/**
 * Shell around the WebSocket connection. This class keeps:
 *   - long-running jobs that watch external signals
 *     (proxy config, network connectivity),
 *   - the heartbeat DEBUG logging loop.
 */
@Singleton
class WsSignalingChannel @Inject constructor(
    private val connection: WsConnection,
    private val proxyProvider: ProxyProvider,
    private val networkMonitor: NetworkMonitor,
) {

    private var proxyWatchJob: Job? = null
    private var networkWatchJob: Job? = null
    private var heartbeatLoggerJob: Job? = null

    // ── External signal watchers ────────────────────────────────────────────

    fun startProxyWatch() {
        // Cancelling the previous job first keeps repeated calls from leaving two collectors that
        // would each migrate the socket on one proxy change.
        proxyWatchJob?.cancel()
        proxyWatchJob = connection.scope.launch {
            // Skip the current value; every later bump makes the connection
            // migrate to the new proxy settings.
            proxyProvider.generation.drop(1).collect { _ ->
                Log.d(TAG, "Proxy settings changed, migrating socket")
                connection.onProxyChanged()
            }
        }
    }

    /**
     * Forward network connectivity transitions to the connection.
     */
    fun startNetworkWatch() {
        // Restarting cancels the earlier watcher so one network change is forwarded only once.
        networkWatchJob?.cancel()
        networkWatchJob = connection.scope.launch {
            networkMonitor.networkGeneration
                .drop(1)
                .debounce(500L) // avoid rapid signal spam during network transitions
                .collect { gen ->
                    val current = networkMonitor.isOnline.value
                    Log.d(TAG, "Network changed (gen=$gen, online=$current), forwarding to machine")
                    connection.onNetworkChanged(current)
                }
        }
    }

    fun startSessionRotation() {
        // No-op.
    }

    fun startHeartbeatLogger() {
        heartbeatLoggerJob?.cancel()
        // The loop runs in the connection's scope, so it ends with that scope or with stopAll.
        heartbeatLoggerJob = connection.scope.launch {
            while (isActive) {
                Log.d(TAG, "heartbeat: ${connection.heartbeatSnapshot()}")
                // One snapshot is logged every 30 seconds while the job is active.
                delay(30_000L)
            }
        }
    }

    fun isRotating(): Boolean = connection.isRotating

    /**
     * Jobs stay referenced after cancel; calling a start method again replaces them.
     */
    fun stopAll() {
        proxyWatchJob?.cancel()
        networkWatchJob?.cancel()
        heartbeatLoggerJob?.cancel()
    }

    fun onConnectionClosed() {
    }

    companion object {
        private const val TAG = "WsSignalingChannel"
    }
}
