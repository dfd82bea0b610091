/*
 * Builds one diagnostics snapshot by combining app state (tunnel selector, WebSocket, settings,
 * outbox, telemetry, recent logged errors) with platform facts (network transport, battery, power
 * saving, heap, running services, permissions). The settings and outbox reads start as concurrent
 * async children first. The synchronous platform queries run while those are in flight, and the
 * results are awaited just before assembly. Everything ends up in a single DiagnosticsSnapshot
 * whose capturedAt is taken last. The only state kept between calls is the construction
 * timestamp.
 */
package org.evvato.sync.data.diagnostics

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock

import androidx.core.content.ContextCompat

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

import org.evvato.sync.BuildConfig
import org.evvato.sync.data.local.dao.OutboxDao
import org.evvato.sync.data.repository.OutboxRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.DnsPrewarm
import org.evvato.sync.network.NetworkMonitor
import org.evvato.sync.network.router.CycleTelemetryReporter
import org.evvato.sync.network.router.TunnelSelector
import org.evvato.sync.network.router.TunnelSelectorState
import org.evvato.sync.network.tunnel.VpnDetector
import org.evvato.sync.network.ws.WsConnection

/**
 * As a singleton, one instance and therefore one appStartedAt value is shared by every caller in
 * the component.
 */
@Singleton
class DiagnosticsCollector @Inject constructor(
    @ApplicationContext private val context: Context,
    private val networkMonitor: NetworkMonitor,
    private val wsConnection: WsConnection,
    private val selector: TunnelSelector,
    private val telemetry: CycleTelemetryReporter,
    private val settings: SettingsRepository,
    private val outboxDao: OutboxDao,
    private val outboxRepository: OutboxRepository,
) {

    /**
     * Captured once when the collector is constructed, so it records when the collector was first
     * built, not when snapshot is called.
     */
    private val appStartedAt: Long = System.currentTimeMillis()

    /**
     * Собирает [DiagnosticsSnapshot] — один набор фактов о состоянии устройства.
     */
    suspend fun snapshot(): DiagnosticsSnapshot = coroutineScope {
        // Параллельно — все suspend-запросы.
        val lastGoodDeferred = async { settings.getAllLastGood() }
        // first() takes the flow's current value and stops collecting, so this read finishes
        // instead of observing later changes.
        val soundModeDeferred = async { try { settings.soundMode.first() } catch (_: Exception) { "unknown" } }
        val themeModeDeferred = async { try { settings.themeMode.first() } catch (_: Exception) { "unknown" } }
        // These three outbox reads start before the synchronous platform queries below, so their
        // I/O overlaps with that work.
        val outboxCountDeferred = async { try { outboxDao.pendingCount() } catch (_: Exception) { 0 } }
        val outboxOldestDeferred = async { try { outboxDao.oldestPendingCreatedAt() } catch (_: Exception) { null } }
        val outboxByStatusDeferred = async { try { outboxRepository.countByStatus() } catch (_: Exception) { emptyMap() } }

        // TunnelSelector
        val selectorState = selector.state.value
        // A when expression without else compiles only if it covers every state subtype, so adding
        // a new state forces this mapping and cycleProgress to be updated.
        val tunnelStateStr = when (selectorState) {
            is TunnelSelectorState.Active -> "RUNNING"
            is TunnelSelectorState.Selecting -> "STARTING"
            is TunnelSelectorState.ExternalVpnActive -> "BYPASSED"
            is TunnelSelectorState.Idle -> "STOPPED"
            is TunnelSelectorState.AllTiersExhausted -> "FAILED:AllTiersExhausted"
        }
        // Non-null only in Active; tunnelEndpoint below derives the same id through the same cast.
        val activeMethod = (selectorState as? TunnelSelectorState.Active)?.method?.id
        val cycleProgress: String? = when (selectorState) {
            is TunnelSelectorState.Selecting ->
                "Selecting tier=${selectorState.tier} method=${selectorState.methodId}"
            is TunnelSelectorState.AllTiersExhausted -> {
                // Clamped so a retry time already in the past shows 0. For example, nextRetryAtMs
                // 12,500 ms ahead gives waitMs 12500 and waitSec 12, because integer division
                // truncates.
                val waitMs = (selectorState.nextRetryAtMs - System.currentTimeMillis()).coerceAtLeast(0L)
                val waitSec = waitMs / 1_000L
                "AllTiersExhausted (retry in ${waitSec}s)"
            }
            is TunnelSelectorState.ExternalVpnActive -> "ExternalVpnActive"
            is TunnelSelectorState.Active -> null
            is TunnelSelectorState.Idle -> null
        }

        // WebSocket
        val wsConnected = wsConnection.isConnected
        val inFlight = wsConnection.isConnecting
        // Connected is tested first, so if both flags are true the label is CONNECTED, not
        // CONNECTING.
        val wsStateStr = when {
            wsConnected -> "CONNECTED"
            inFlight -> "CONNECTING"
            else -> "DISCONNECTED"
        }

        // Network
        val networkType = when (networkMonitor.networkType.value) {
            // The CELLULAR enum value is reported under the label MOBILE. The when has no else, so
            // a new NetworkType must be mapped here.
            NetworkMonitor.NetworkType.WIFI -> "WIFI"
            NetworkMonitor.NetworkType.CELLULAR -> "MOBILE"
            NetworkMonitor.NetworkType.NONE -> "NONE"
        }
        // This reads VpnDetector's current value only and does not trigger a fresh check.
        val isVpn = VpnDetector.vpnActive.value

        // CellularOperator / WifiSlotHash
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager
        // With no active network, networkCapabilities becomes null, and both cellularOperator and
        // wifiSlotHash end up null.
        val activeNet = cm?.activeNetwork
        val networkCapabilities = activeNet?.let { cm?.getNetworkCapabilities(it) }

        // The transport check uses the active network's capabilities, not NetworkMonitor's type,
        // so the two fields can reflect slightly different moments.
        val cellularOperator: String? = if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE)
                as? android.telephony.TelephonyManager
            // A blank operator string, as returned when no operator is registered, is turned into
            // null rather than reported as empty.
            tm?.networkOperator?.ifBlank { null }
        } else null

        val wifiSlotHash: String? = if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
            // Network.hashCode() служит идентификатором активной WiFi-сети.
            activeNet?.hashCode()?.toString()
        } else null

        // Permissions (checked from context directly)
        val permissions: Map<String, Boolean> = mapOf(
            "POST_NOTIFICATIONS" to (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                android.Manifest.permission.POST_NOTIFICATIONS else null),
            "RECORD_AUDIO" to android.Manifest.permission.RECORD_AUDIO,
            "CAMERA" to android.Manifest.permission.CAMERA,
            "FOREGROUND_SERVICE" to android.Manifest.permission.FOREGROUND_SERVICE,
        ).mapValues { (_, perm) ->
            perm == null || ContextCompat.checkSelfPermission(context, perm) ==
                PackageManager.PERMISSION_GRANTED
        }

        // Battery
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // registerReceiver with a null receiver just returns the current sticky battery intent.
        // Percent is level*100/scale with integer math, e.g. level 3 and scale 4 give 75. A
        // missing level (-1) or a non-positive scale yields null.
        val batteryPercent: Int? = batteryIntent?.let {
            val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            if (level >= 0 && scale > 0) (level * 100 / scale) else null
        }
        // FULL is counted as charging. A missing status extra (-1) gives false, while a missing
        // intent gives null.
        val batteryCharging: Boolean? = batteryIntent?.let {
            val status = it.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        }
        // This is null when PowerManager is unavailable, which keeps it distinct from false.
        val powerSaveMode: Boolean? = (context.getSystemService(Context.POWER_SERVICE)
            as? android.os.PowerManager)?.isPowerSaveMode

        // Memory (app heap)
        val rt = Runtime.getRuntime()
        // Used heap is total minus free, truncated to whole MiB. For example, 50 MiB total and
        // 18.5 MiB free give 31.
        val heapUsedMb = ((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)).toInt()
        val heapMaxMb = (rt.maxMemory() / (1024 * 1024)).toInt()

        // Services
        val am = context.getSystemService(Context.ACTIVITY_SERVICE)
            as? android.app.ActivityManager
        // Int.MAX_VALUE imposes no limit on the list length. On newer Android versions this call
        // reports only the app's own services, which is all the checks below need.
        val runningServices: List<String> = am?.getRunningServices(Int.MAX_VALUE)?.map { it.service.className }
            ?: emptyList()
        // These are substring matches on the service class name, so any class whose name contains
        // the text counts as alive.
        val wsServiceAlive = runningServices.any { it.contains("PhantomWsService") }
        val callFgsAlive = runningServices.any { it.contains("CallForegroundService") }

        // Uptime
        val uptimeMs = SystemClock.elapsedRealtime()

        // byedpiOnly всегда true
        val byedpiOnly = true

        // Awaits
        val lastGoodMap = lastGoodDeferred.await()
        val soundMode = try { soundModeDeferred.await() } catch (_: Exception) { "unknown" }
        val themeMode = try { themeModeDeferred.await() } catch (_: Exception) { "unknown" }
        val outboxCount = try { outboxCountDeferred.await() } catch (_: Exception) { 0 }
        val outboxOldest = try { outboxOldestDeferred.await() } catch (_: Exception) { null }
        // Age is measured when the await completes. For example, an oldest item created 90,000 ms
        // before now gives 90000.
        val outboxOldestAgeMs = outboxOldest?.let { System.currentTimeMillis() - it }
        val outboxByStatus = try { outboxByStatusDeferred.await() } catch (_: Exception) { emptyMap() }

        // DiagnosticsLogSink — только записи не старше ERROR_MAX_AGE_MS
        val cutoffMs = System.currentTimeMillis() - ERROR_MAX_AGE_MS
        // Each sink entry is filtered by its own timestamp and then reduced to its body, so
        // returned errors carry no time. Against the one-hour cutoff, an entry logged 61 minutes
        // ago is dropped.
        val recentErrors = DiagnosticsLogSink.snapshot()
            .filter { DiagnosticsLogSink.timestampOf(it) >= cutoffMs }
            .map { DiagnosticsLogSink.bodyOf(it) }

        // The fields are assembled only after every await, so capturedAt is always later than
        // the times used for the outbox age and the error cutoff.
        DiagnosticsSnapshot(
            appVersionName = BuildConfig.VERSION_NAME,
            appVersionCode = BuildConfig.VERSION_CODE,
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            androidVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",

            // Type C — tunnel + runtime snapshot
            tunnelState = tunnelStateStr,
            tunnelEndpoint = (selectorState as? TunnelSelectorState.Active)?.method?.id,
            tunnelLastProbeRttMs = null,
            tunnelStartedAt = (selectorState as? TunnelSelectorState.Active)?.sinceMs,
            socksPort = (selectorState as? TunnelSelectorState.Active)?.socksPort,
            bootstrapUrl = null,
            bootstrapStatus = "N/A",
            manifestAgeMs = null,

            // Type C — runtime snapshot
            activeMethod = activeMethod,
            cycleProgress = cycleProgress,
            lastGoodMethodPerSlot = lastGoodMap,
            recentCycleOutcomes = telemetry.getRecentCycleOutcomes(),
            byedpiOnly = byedpiOnly,

            // Type B — WebSocket / Network
            wsState = wsStateStr,
            wsLastPingMs = null,
            wsLastFrameMs = null,
            wsReconnectCount24h = 0,
            wsServiceAlive = wsServiceAlive,
            callFgsAlive = callFgsAlive,
            networkType = networkType,
            isVpnActive = isVpn,
            cellularOperator = cellularOperator,
            wifiSlotHash = wifiSlotHash,
            dnsPrewarmTimingsMs = DnsPrewarm.lastTimings.toMap(),
            permissions = permissions,

            // Type A — Device Info
            batteryPercent = batteryPercent,
            batteryCharging = batteryCharging,
            powerSaveMode = powerSaveMode,
            heapUsedMb = heapUsedMb,
            heapMaxMb = heapMaxMb,
            soundMode = soundMode,
            themeMode = themeMode,

            // Type INST
            uptimeMs = uptimeMs,
            appStartedAt = appStartedAt,
            outboxDepth = outboxCount,
            outboxOldestPendingAgeMs = outboxOldestAgeMs,
            outboxByStatus = outboxByStatus,
            recentErrors = recentErrors,

            capturedAt = System.currentTimeMillis(),
        )
    }

    companion object {
        /**
         * 3,600,000 ms equals one hour, the window used for recentErrors.
         */
        private const val ERROR_MAX_AGE_MS = 3_600_000L
    }
}
