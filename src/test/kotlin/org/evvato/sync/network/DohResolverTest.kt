package org.evvato.sync.network

import android.content.Context
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import okhttp3.Dns
import org.evvato.sync.network.router.CycleTelemetrySink
import org.evvato.sync.network.router.FreezeOutcome
import org.evvato.sync.network.router.FreezeProbe
import org.evvato.sync.network.router.LastGoodStore
import org.evvato.sync.network.router.NetworkSlotSource
import org.evvato.sync.network.router.SystemClockAdapter
import org.evvato.sync.network.router.TunnelEngineApi
import org.evvato.sync.network.router.TunnelMethod
import org.evvato.sync.network.router.TunnelSelector
import org.evvato.sync.network.router.VpnSource
import org.evvato.sync.network.router.WsProbe
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DohResolverTest {

    private object IdleEngine : TunnelEngineApi {
        override val socksPort: StateFlow<Int?> = MutableStateFlow(null)
        override suspend fun activate(method: TunnelMethod) {}
        override suspend fun stop() {}
    }

    private fun idleSelector() = TunnelSelector(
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

    @Test
    fun withNoDohEndpointAnsweringLookupFallsBackToTheSystemResolver() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        // No bootstrap IPs: no DoH endpoint can be reached, and no outside address is contacted.
        val resolver = DohResolver(
            idleSelector(),
            DohEndpointBootstrap({ "" }, { "" }),
            DohCache({ ctx.getSharedPreferences("doh_test", Context.MODE_PRIVATE) }, { System.currentTimeMillis() }),
        )
        val expected: List<InetAddress> = Dns.SYSTEM.lookup("localhost")
        assertEquals(expected, resolver.lookup("localhost"))
    }
}
