/*
 * Reads coarse device facts for telemetry from system services and the default locale. Each
 * function is stateless and independent of the others. When a service or value is missing, it
 * returns "other" or null.
 */
package org.evvato.sync.telemetry.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * 设备元信息采集：
 *  - networkType：cellular / wifi / other
 *  - mccMnc：运营商 MCC+MNC
 *  - signalStrength：3 等级粗化（low/mid/high），不发精确 dBm
 *  - country：设备地区
 *
 * **隐私边界**：
 *  - signalStrength 只给粗化等级
 *  - country 来自系统 locale
 */
object DeviceMetrics {

    fun currentNetworkType(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "other"
        // No active network, or no capabilities for it, yields "other".
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "other"
        // Wi-Fi is checked first, so a network that reports both transports is labeled wifi.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    }

    /**
     * 当前运营商 MCC+MNC 字符串（如 "46000" / "46011"），不足 5 位时返回 null。
     * 任何异常（如缺少权限）都返回 null（不崩）。
     */
    fun currentMccMnc(context: Context): String? = try {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // A value shorter than five characters, e.g. four digits, becomes null rather than a
        // partial code.
        tm?.networkOperator?.takeIf { it.length >= 5 }
    } catch (e: Throwable) {
        null
    }

    /**
     * 信号粗化等级：low (≤1) / mid (2-3) / high (≥4)，取自 signalStrength.level。
     * 拿不到信号或出异常时返回 null。
     */
    fun currentSignalBand(context: Context): String? = try {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // A missing manager or a null signalStrength returns null from the whole function, before
        // the banding below runs.
        val level = tm?.signalStrength?.level ?: return null
        when {
            level <= 1 -> "low"
            level <= 3 -> "mid"
            else -> "high"
        }
    } catch (e: Throwable) {
        null
    }

    /**
     * The region comes from the default Locale, not from the SIM or the network; a locale with no
     * region gives null.
     */
    fun currentCountry(): String? = Locale.getDefault().country.takeIf { it.isNotBlank() }
}
