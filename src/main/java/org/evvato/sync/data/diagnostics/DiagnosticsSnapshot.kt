/*
 * Holds one point-in-time reading of the app's identity, tunnel, bootstrap, WebSocket, network,
 * power, memory, settings and outbox state as a flat, immutable value that kotlinx.serialization
 * can encode and decode.
 */
package org.evvato.sync.data.diagnostics

import kotlinx.serialization.Serializable

/**
 * Every property is a primitive, a String, or a List or Map of these, so the generated serializer
 * needs no custom ones. No property has a default, so callers must pass each field, including
 * empty maps and lists. Decoding fails if any key is absent, even for nullable fields, which may
 * still hold null.
 */
@Serializable
data class DiagnosticsSnapshot(
    // Identity
    val appVersionName: String,
    val appVersionCode: Int,
    val deviceModel: String,
    val androidVersion: String,

    // Tunnel
    val tunnelState: String,
    val tunnelEndpoint: String?,
    val tunnelLastProbeRttMs: Long?,
    val tunnelStartedAt: Long?,
    val socksPort: Int?,

    // Bootstrap manifest
    val bootstrapUrl: String?,
    val bootstrapStatus: String,
    val manifestAgeMs: Long?,

    // Active method
    val activeMethod: String?,
    val cycleProgress: String?,
    val lastGoodMethodPerSlot: Map<String, String>,
    val recentCycleOutcomes: List<String>,

    // WebSocket
    val wsState: String,
    val wsLastPingMs: Long?,
    val wsLastFrameMs: Long?,
    val wsReconnectCount24h: Int,

    // Service liveness
    val wsServiceAlive: Boolean,
    val callFgsAlive: Boolean,

    // Network
    val networkType: String,
    val isVpnActive: Boolean,
    val cellularOperator: String?,

    val wifiSlotHash: String?,

    // DNS prewarm timings
    val dnsPrewarmTimingsMs: Map<String, Long>,

    // Permissions
    val permissions: Map<String, Boolean>,

    // Battery / Power
    val batteryPercent: Int?,
    val batteryCharging: Boolean?,
    val powerSaveMode: Boolean?,

    // Memory
    val heapUsedMb: Int,
    val heapMaxMb: Int,

    // Settings
    val soundMode: String,
    val themeMode: String,
    val byedpiOnly: Boolean,

    // App
    val uptimeMs: Long,
    val appStartedAt: Long,

    // Outbox
    val outboxDepth: Int,
    val outboxOldestPendingAgeMs: Long?,
    val outboxByStatus: Map<String, Int>,

    // Recent errors
    val recentErrors: List<String>,

    val capturedAt: Long,
)
