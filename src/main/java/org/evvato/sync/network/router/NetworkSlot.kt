/*
 * Builds a string key for the device's active network, used to tell networks apart between calls.
 * It asks ConnectivityManager for the active network and its capabilities; Wi-Fi yields a key from
 * the Network object's hashCode, cellular yields the operator code from TelephonyManager or
 * "unknown". A missing service, no active network, no capabilities or any other transport all
 * yield "other". Each call queries the system afresh and keeps no state.
 */
package org.evvato.sync.network.router

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

/**
 * Identifies "where the device currently is" — used as the cache key for
 * per-network method hints.
 *
 * Format: `"wifi:<network.hashCode>"` or `"cell:<mcc+mnc>"` or `"other"`.
 */
object NetworkSlot {
    fun current(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return "other"
        val net = cm.activeNetwork ?: return "other"
        val caps = cm.getNetworkCapabilities(net) ?: return "other"

        return when {
            // Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular transports
            // gets a wifi key.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                "wifi:${net.hashCode()}"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE)
                    as? TelephonyManager
                // A null or blank operator code falls back to "unknown", so all such cellular
                // networks share the key "cell:unknown".
                val mccMnc = tm?.networkOperator?.takeIf { it.isNotBlank() } ?: "unknown"
                "cell:$mccMnc"
            }
            else -> "other"
        }
    }
}
