package org.evvato.sync.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Monitors network connectivity state and provides connected/disconnected events.
 */
@Singleton
class NetworkMonitor @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "NetworkMonitor"
    }

    enum class NetworkType { WIFI, CELLULAR, NONE }

    private val _isOnline = MutableStateFlow(true)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    /**
     * Whether the active network actually reaches the internet, not just that
     * a link is up. Distinct from [isOnline]: true only when the network is
     * VALIDATED and not behind a CAPTIVE_PORTAL.
     * Starts true on the same optimistic assumption as [isOnline].
     */
    private val _hasInternet = MutableStateFlow(true)
    val hasInternet: StateFlow<Boolean> = _hasInternet.asStateFlow()

    private val _networkType = MutableStateFlow(NetworkType.NONE)
    val networkType: StateFlow<NetworkType> = _networkType.asStateFlow()
    
    // Emits when connectivity changes (for triggering reconnect attempts)
    private val _networkGeneration = MutableStateFlow(0)
    val networkGeneration: StateFlow<Int> = _networkGeneration.asStateFlow()
    
    // Whether the network callback is currently registered
    private var registered = false

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private inline fun guarded(name: String, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            // Callbacks run on a system thread; an escaping throwable there would crash the
            // process, so any failure is logged and dropped.
            Log.w(TAG, "NetworkCallback.$name threw — ignored to avoid crashing on a network edge", t)
        }
    }
    
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = guarded("onAvailable") {
            Log.d(TAG, "Network available: $network")
            val wasOffline = !_isOnline.value
            _isOnline.value = true
            updateNetworkType()
            
            // Only trigger reconnect if we were previously offline
            if (wasOffline) {
                _networkGeneration.value++
            }
        }
        
        override fun onLost(network: Network) = guarded("onLost") {
            Log.d(TAG, "Network lost: $network")
            // Only mark offline if no other networks available
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork == null) {
                _isOnline.value = false
                _hasInternet.value = false
                _networkType.value = NetworkType.NONE
                _networkGeneration.value++
            }
        }
        
        override fun onCapabilitiesChanged(
            network: Network,
            caps: NetworkCapabilities
        ) = guarded("onCapabilitiesChanged") {
            // Capabilities changed (e.g., VALIDATED). Track both network-type
            // and internet-validation changes, and trigger a reconnect attempt
            // when they indicate the transport (or its reachability) changed.
            val oldType = _networkType.value
            val oldHasInternet = _hasInternet.value
            updateNetworkType()
            val newType = _networkType.value
            val newHasInternet = _hasInternet.value
            // Leaving NONE counts as coming online, which onAvailable already handles, so it is
            // not counted again here. Only a real transport switch bumps the generation.
            if (oldType != newType && oldType != NetworkType.NONE) {
                // Actual network transport changed (Wi-Fi <-> cellular)
                Log.d(TAG, "Network type changed: $oldType -> $newType, triggering reconnect")
                _networkGeneration.value++
            } else if (!oldHasInternet && newHasInternet) {
                // Same transport, but it just became (or re-became) validated.
                Log.d(TAG, "Internet validation succeeded, triggering reconnect")
                _networkGeneration.value++
            }
        }
    }
    
    fun start() {
        // This guard keeps the callback from being registered twice. If registration failed, a
        // later start() will try again.
        if (registered) return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // A failed registration is not fatal; the monitor continues without
        // live updates.
        try {
            connectivityManager.registerNetworkCallback(request, networkCallback)
            registered = true
        } catch (e: SecurityException) {
            Log.w(TAG, "registerNetworkCallback denied — continuing without live updates: ${e.message}")
        } catch (e: Exception) {
            Log.w(TAG, "registerNetworkCallback failed: ${e.message}")
        }
        // Sample the current state right away.
        updateNetworkType()
        Log.d(TAG, "Network monitor started, online=${_isOnline.value}, hasInternet=${_hasInternet.value}, type=${_networkType.value}, registered=$registered")
    }
    
    fun stop() {
        if (!registered) return
        // The flag is cleared even if unregistering throws, so a later start() can register again.
        try { connectivityManager.unregisterNetworkCallback(networkCallback) } catch (e: Exception) { }
        registered = false
    }
    
    private fun updateNetworkType() {
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = activeNetwork?.let { 
            connectivityManager.getNetworkCapabilities(it) 
        }
        
        // This reads the active network, not the one passed to the callback, so the type always
        // describes the system default network.
        _networkType.value = when {
            capabilities == null -> NetworkType.NONE
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
            else -> NetworkType.WIFI // Default to WIFI for other transports
        }
        
        _isOnline.value = capabilities != null
        // Both conditions are required: a captive-portal network can be up and report online while
        // hasInternet stays false.
        _hasInternet.value = capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
    }
}
