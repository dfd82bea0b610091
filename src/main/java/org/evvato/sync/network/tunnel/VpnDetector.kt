package org.evvato.sync.network.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Detects whether a system VPN is currently active, i.e. whether any network with
 * `TRANSPORT_VPN` is present. If a probe fails, the previous value is kept.
 */
class VpnDetector(private val cm: ConnectivityManager) {

    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    /**
     * Callbacks arriving within this window after the last recompute are coalesced into one
     * recompute at the end of the window.
     */
    private val DEBOUNCE_MS = 500L

    private val handler = Handler(Looper.getMainLooper())
    private val trailingRecompute = Runnable { recompute() }

    @Volatile private var lastTransitionMs: Long = 0

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Log.i(TAG, "system VPN appeared (network=$network)")
            scheduleRecompute()
        }

        override fun onLost(network: Network) {
            Log.i(TAG, "system VPN lost (network=$network)")
            scheduleRecompute()
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // A VPN change may arrive as a capabilities change rather than
            // onAvailable/onLost, so recompute here too.
            scheduleRecompute()
        }
    }

    init {
        // Every new detector replaces the one that vpnActive exposes.
        instance = this
    }

    fun start() {
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // If registration fails, no callbacks arrive, and the state comes only from the probe
        // below.
        runCatching { cm.registerNetworkCallback(req, callback) }
            .onFailure { Log.w(TAG, "registerNetworkCallback failed: ${it.message}") }

        // Initial probe of the current state.
        recompute()
    }

    fun stop() {
        runCatching { cm.unregisterNetworkCallback(callback) }
        handler.removeCallbacks(trailingRecompute)
    }

    private fun scheduleRecompute() {
        val now = System.currentTimeMillis()
        // Any callback within 500 ms of the last accepted one is deferred to the end of the window,
        // where a single trailing recompute runs. With a last accepted time of 1000, a callback at
        // 1400 is deferred to 1500 and one at 1500 runs.
        if (now - lastTransitionMs < DEBOUNCE_MS) {
            handler.removeCallbacks(trailingRecompute)
            handler.postDelayed(trailingRecompute, DEBOUNCE_MS - (now - lastTransitionMs))
            return
        }
        lastTransitionMs = now
        recompute()
    }

    private fun recompute() {
        val anyExternalVpn = try {
            var externalCount = 0
            // The scan counts every network with a VPN transport, not just the one that raised the
            // callback. A lost network therefore clears the state only when no other VPN remains.
            cm.allNetworks.forEach { net ->
                val caps = cm.getNetworkCapabilities(net)
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    externalCount++
                }
            }
            Log.d(TAG, "external VPN count=$externalCount")
            externalCount > 0
        } catch (t: Throwable) {
            // Keep the prior value rather than flipping to "no VPN".
            Log.w(
                TAG,
                "recompute() failed, keeping previous active=${_active.value}: " +
                    "${t.javaClass.simpleName}: ${t.message}",
            )
            // When the scan throws, the result is the current value, so the check below sees no
            // change and nothing is emitted.
            _active.value
        }
        // The flow is written only on an actual change, and no log line is produced otherwise.
        if (_active.value != anyExternalVpn) {
            Log.i(TAG, "external VPN active = $anyExternalVpn")
            _active.value = anyExternalVpn
        }
    }

    companion object {
        private const val TAG = "VpnDetector"

        @Volatile private var instance: VpnDetector? = null

        /**
         * Active state of the most recently created detector, or a constant
         * `false` flow if none has been created.
         */
        @JvmStatic
        val vpnActive: StateFlow<Boolean>
            get() = instance?.active ?: emptyFlow

        /**
         * This is the fallback for vpnActive. It is never written to, so it stays false.
         */
        private val emptyFlow = MutableStateFlow(false).asStateFlow()

        @JvmStatic
        fun init(context: Context) {
        }
    }
}
