package org.evvato.sync.network.router

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow

/**
 * Production [NetworkSlotSource]: a `ConnectivityManager.NetworkCallback` mapped to a coarse
 * slot token via [NetworkSlot]. Emits the current slot, then on availability / loss /
 * capability change; unregisters on cancellation.
 *
 * Registration failures are logged and swallowed; the initial emission from
 * `NetworkSlot.current` still happens.
 *
 * @param context application context (injected).
 */
@Singleton
class AndroidNetworkSlotSource @Inject constructor(
    @param:ApplicationContext private val context: Context,
) : NetworkSlotSource {

    /**
     * Every emission recomputes the slot from NetworkSlot.current rather than from the callback
     * arguments, so the value always reflects the whole current state, whichever network fired.
     */
    override val slots: Flow<String> = callbackFlow {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Without the connectivity service there is nothing to listen to: emit once, then hold the
        // flow open until the collector cancels.
        if (cm == null) {
            trySend(NetworkSlot.current(context))
            awaitClose { }
            return@callbackFlow
        }

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(NetworkSlot.current(context)) }
            override fun onLost(network: Network) { trySend(NetworkSlot.current(context)) }
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                trySend(NetworkSlot.current(context))
            }
        }

        // Tracks whether registration succeeded, so that close only unregisters a callback that
        // was actually registered.
        var registered = false
        try {
            cm.registerDefaultNetworkCallback(cb)
            registered = true
        } catch (e: SecurityException) {
            Log.w("AndroidNetworkSlot", "registerDefaultNetworkCallback denied: ${e.message}")
        } catch (e: Exception) {
            Log.w("AndroidNetworkSlot", "registerDefaultNetworkCallback failed: ${e.message}")
        }

        // Emitted after the registration attempt so that a change arriving between the two is not
        // missed. If registration failed, this is the only value the flow ever produces.
        trySend(NetworkSlot.current(context))

        awaitClose {
            // runCatching keeps an unregister failure from escaping the close handler.
            if (registered) runCatching { cm.unregisterNetworkCallback(cb) }
        }
    }

    /**
     * Live validation signal from the same callback mechanism as [slots]
     * (`NET_CAPABILITY_VALIDATED && !NET_CAPABILITY_CAPTIVE_PORTAL`). Emits the initial state,
     * then on capability change / loss; unregisters on cancellation. A failed registration
     * leaves the initial emission standing (false on any error).
     */
    override val validated: Flow<Boolean> = callbackFlow {
        /** VALIDATED and not captive portal, false on null caps. */
        fun isValidated(caps: NetworkCapabilities?): Boolean =
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == false

        // Same fallback as in slots, but the single value is false because validation cannot be
        // observed.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm == null) {
            // No connectivity service — one-shot false state, no registration, no cleanup.
            trySend(false)
            awaitClose { }
            return@callbackFlow
        }

        val cb = object : ConnectivityManager.NetworkCallback() {
            // onAvailable is not overridden here. The validated state arrives only with the first
            // capability report, after the initial emission.
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                trySend(isValidated(networkCapabilities))
            }
            override fun onLost(network: Network) {
                trySend(false)
            }
        }
        var registered = false
        try {
            cm.registerDefaultNetworkCallback(cb)
            registered = true
        } catch (e: SecurityException) {
            Log.w("AndroidNetworkSlot", "registerDefaultNetworkCallback (validated) denied: ${e.message}")
        } catch (e: Exception) {
            Log.w("AndroidNetworkSlot", "registerDefaultNetworkCallback (validated) failed: ${e.message}")
        }
        // Initial emission after registration, so no change between the two is missed.
        val initial = runCatching {
            // A null active network or null capabilities yields false. Any exception also maps to
            // false through getOrDefault.
            val active = cm.activeNetwork
            isValidated(active?.let { cm.getNetworkCapabilities(it) })
        }.getOrDefault(false)
        trySend(initial)

        awaitClose {
            if (registered) runCatching { cm.unregisterNetworkCallback(cb) }
        }
    }

    override fun current(): String = NetworkSlot.current(context)
}
