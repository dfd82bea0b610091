package org.evvato.sync.network.telemetry.anon

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import org.evvato.sync.network.GeoSignals
import org.evvato.sync.network.router.Detector
import org.evvato.sync.network.router.Signature
import org.evvato.sync.network.router.Transport
import org.evvato.sync.network.router.TunnelSelector
import org.evvato.sync.network.router.TunnelSelectorState
import org.evvato.sync.network.tunnel.VpnDetector
import org.evvato.sync.network.ws.WsManager

/**
 * Сводит блокировочные сигналы (sig flags), выбранный метод обхода, состояние
 * WS, внешнего VPN и геополя в один snapshot для анонимной телеметрии.
 */
@Singleton
class AnonTelemetrySignals @Inject constructor(
    @ApplicationContext private val context: Context,
    private val detector: Detector,
    private val tunnelSelector: TunnelSelector,
    private val wsManager: WsManager
) {
    /**
     * Flow, выдающий по одному пустому значению при ЛЮБОМ изменении источников:
     * сигнатуры детектора, состояния Tunnel Selector, WS (connected и offline gap)
     * и статуса внешнего VPN.
     */
    val changeSignal: Flow<Unit> = merge(
        detector.signature.map { Unit },
        tunnelSelector.state.map { Unit },
        wsManager.connected.map { Unit },
        wsManager.offlineGapMs.map { Unit },
        VpnDetector.vpnActive.map { Unit }
    )

    /**
     * Читает текущие значения всех источников и геосигналы устройства.
     */
    fun snapshot(): Snapshot {
        // Each value is read separately, so fields in one snapshot can come from different moments
        // if a source changes between reads.
        val sig = detector.signature.value
        val state = tunnelSelector.state.value
        // Geo signals are collected again on every call and are not cached here.
        val geo = GeoSignals.collect(context)
        return Snapshot(
            sig = toSigFlags(sig),
            method = methodName(state),
            tier = methodTier(state),
            wsUp = wsManager.connected.value,
            extVpn = VpnDetector.vpnActive.value,
            offlineGapMs = wsManager.offlineGapMs.value,
            country = geo.country,
            carrier = geo.carrier,
            mccMnc = geo.mccMnc,
            netType = geo.netType,
            tz = geo.tz
        )
    }

    private fun toSigFlags(sig: Signature): SigFlags {
        // A zero timestamp means no probe has produced a signature yet. Every block flag is false
        // and clean is also false, so an unprobed network is never reported as clean. Truncated is
        // set instead, so the snapshot is marked incomplete.
        if (sig.producedAtMs == 0L) {
            // Ещё ни одного probe'а: помечаем как "incomplete".
            return SigFlags(
                dnsPoisoned = false, sniInspected = false, ipFiltered = false, throttled = false,
                activeProbing = false, rstInjection = false, ja3Detected = false, freezeDetected = false,
                probeIncomplete = true, isClean = false
            )
        }
        // Clean comes from sig.isClean rather than from the flags above. It is not guaranteed to
        // equal "no flag set".
        return SigFlags(
            dnsPoisoned = sig.dnsPoisoned,
            sniInspected = sig.sniInspected,
            ipFiltered = sig.ipFiltered,
            throttled = sig.throttled,
            activeProbing = sig.activeProbing,
            rstInjection = sig.rstInjection,
            ja3Detected = sig.ja3Detected,
            freezeDetected = sig.freezeDetected,
            probeIncomplete = sig.probeIncomplete,
            isClean = sig.isClean
        )
    }

    /**
     * The inner when has no else branch, so adding a new Transport value fails to compile until it
     * is mapped here. Any state other than Active maps to "none", which matches tier -1.
     */
    private fun methodName(state: TunnelSelectorState): String = when (state) {
        is TunnelSelectorState.Active -> when (state.method.transport) {
            Transport.DIRECT             -> "direct"
            Transport.LOCAL_BYEDPI       -> "byedpi"
            // Both transports report as "xray", so the method name alone cannot tell
            // REALITY_DIRECT from VLESS_WSS_CF.
            Transport.REALITY_DIRECT,
            Transport.VLESS_WSS_CF       -> "xray"
        }
        else -> "none"
    }

    // -1, если нет активного профиля.
    private fun methodTier(state: TunnelSelectorState): Int = when (state) {
        is TunnelSelectorState.Active -> state.tier
        else -> -1
    }

    /**
     * Снэпшот диагностических полей для анонимной телеметрии.
     */
    data class Snapshot(
        val sig: SigFlags,
        val method: String,
        val tier: Int,
        val wsUp: Boolean,
        val extVpn: Boolean,
        val offlineGapMs: Long?,
        val country: String,
        val carrier: String,
        val mccMnc: String,
        val netType: String,
        val tz: String
    )
}
