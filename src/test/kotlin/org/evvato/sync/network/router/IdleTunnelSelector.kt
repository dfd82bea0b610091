package org.evvato.sync.network.router

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

private object IdleEngine : TunnelEngineApi {
    override val socksPort: StateFlow<Int?> = MutableStateFlow(null)
    override suspend fun activate(method: TunnelMethod) {}
    override suspend fun stop() {}
}

/** A TunnelSelector that is never started, so traffic goes direct (no tunnel, no VPN). */
fun idleTunnelSelector() = TunnelSelector(
    IdleEngine, IdleEngine,
    object : VpnSource { override val active = MutableStateFlow(false) },
    object : WsProbe { override suspend fun handshake(socksPort: Int?, timeoutMs: Long) = false },
    object : FreezeProbe { override suspend fun probe(socksPort: Int?, timeoutMs: Long): FreezeOutcome = error("unused") },
    SystemClockAdapter(),
    object : NetworkSlotSource {
        override fun current() = "none"
        override val slots = emptyFlow<String>()
        override val validated = emptyFlow<Boolean>()
    },
    object : LastGoodStore {
        override suspend fun get(slot: String): Pair<String, Long>? = null
        override suspend fun set(slot: String, methodId: String) {}
        override suspend fun clear(slot: String) {}
    },
    object : CycleTelemetrySink {
        override fun recordAttempt(method: TunnelMethod, stageReached: String, latencyMs: Long, outcome: String) {}
        override fun submitCycle(winningMethodId: String?, totalMs: Long, networkSlot: String) {}
    },
    Dispatchers.IO,
)
