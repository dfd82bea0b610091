package org.evvato.sync.network.telemetry.anon

import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.evvato.sync.BuildConfig

/**
 * On every change of the signals, builds a record of the current snapshot and hands it to the
 * uploader, which rate-limits and seals it.
 */
@Singleton
class AnonTelemetryController @Inject constructor(
    private val signals: AnonTelemetrySignals,
    private val uploader: AnonTelemetryUploader,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sessionId = UUID.randomUUID().toString()

    fun start() {
        scope.launch {
            signals.changeSignal.collect {
                val s = signals.snapshot()
                val now = System.currentTimeMillis()
                val record = TelemetrySnapshotBuilder.build(
                    nowMs = now, sessionId = sessionId, appVersion = BuildConfig.VERSION_NAME,
                    sig = s.sig, method = s.method, tier = s.tier, wsUp = s.wsUp, extVpn = s.extVpn,
                    offlineGapMs = s.offlineGapMs, country = s.country, carrier = s.carrier,
                    mccMnc = s.mccMnc, netType = s.netType, tz = s.tz,
                )
                runCatching { uploader.send(record, now) }
            }
        }
    }
}
