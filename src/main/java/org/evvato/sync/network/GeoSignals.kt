/*
 * Builds a snapshot of device location and connectivity hints by reading the telephony service,
 * the connectivity service and the default time zone. Each read has its own try/catch, so one
 * failure gives that field a fallback value and does not abort collect. The result is immutable,
 * and toJson builds a new object on each call.
 */
package org.evvato.sync.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Device-level signals: network operator code, time zone, country, carrier
 * and network type. Only mcc_mnc and tz are serialized by [toJson].
 */
data class GeoSignals(
    val mccMnc: String,           // "" when unavailable or shorter than 5 chars
    val tz: String,
    val country: String = "",     // ISO-3166-1 alpha-2, uppercased
    val carrier: String = "",     // network operator name
    val netType: String = ""      // "wifi" | "cellular" | "vpn" | "ethernet" | "other" | "none"
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("mcc_mnc", mccMnc)
        put("tz", tz)
    }

    fun toJsonString(): String = toJson().toString()

    companion object {
        fun collect(context: Context): GeoSignals {
            // A null manager makes every later tm?. read fall through to an empty string.
            val tm = try {
                context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            } catch (e: Exception) {
                null
            }

            val mccMnc = try {
                val op = tm?.networkOperator
                // The operator code is kept only at five or more characters: "31026" passes and
                // "3102" becomes "".
                if (op.isNullOrEmpty() || op.length < 5) "" else op
            } catch (e: Exception) {
                ""
            }

            val country = try {
                // The network country is tried first, then the SIM country, and blank counts as
                // missing: network "" and SIM "us" gives "US".
                val iso = tm?.networkCountryIso?.takeIf { it.isNotBlank() }
                    ?: tm?.simCountryIso?.takeIf { it.isNotBlank() }
                    ?: ""
                // Locale.US keeps uppercasing stable regardless of the device locale.
                iso.uppercase(Locale.US)
            } catch (e: Exception) {
                ""
            }

            val carrier = try {
                tm?.networkOperatorName?.takeIf { it.isNotBlank() } ?: ""
            } catch (e: Exception) {
                ""
            }

            // The check order decides ties, so a network with both VPN and Wi-Fi transports
            // reports "wifi". A thrown exception yields "", which is distinct from "none".
            val netType = try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                val active = cm?.activeNetwork
                val caps = active?.let { cm.getNetworkCapabilities(it) }
                when {
                    caps == null -> "none"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "other"
                }
            } catch (e: Exception) {
                ""
            }

            val tz = try {
                // "UTC" is used only if reading the default time zone throws.
                TimeZone.getDefault().id
            } catch (e: Exception) {
                "UTC"
            }

            return GeoSignals(mccMnc, tz, country, carrier, netType)
        }
    }
}
