package org.evvato.sync.telemetry

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * [NetworkObserver] that stamps each event with the install id and queues it off the caller's
 * thread.
 */
@Singleton
class TelemetryNetworkObserver @Inject constructor(
    private val collector: TelemetryCollector,
    private val installIdProvider: InstallIdProvider,
) : NetworkObserver {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun record(event: NetworkEvent) {
        scope.launch {
            runCatching { collector.enqueue(event.copy(installId = installIdProvider.get())) }
                .onFailure { Log.w("TelemetryObserver", "enqueue failed: ${it.javaClass.simpleName}") }
        }
    }
}
