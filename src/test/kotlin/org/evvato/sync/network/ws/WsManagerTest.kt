package org.evvato.sync.network.ws

import android.content.Context
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.DohCache
import org.evvato.sync.network.DohEndpointBootstrap
import org.evvato.sync.network.DohResolver
import org.evvato.sync.network.NetworkMonitor
import org.evvato.sync.network.ProxyProvider
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.PreKeyDto
import org.evvato.sync.network.api.dto.RegisterRequest
import org.evvato.sync.network.api.dto.RegisterResponse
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
import org.evvato.sync.network.ws.fsm.ConnEvent
import org.evvato.sync.network.ws.fsm.ConnState
import org.evvato.sync.server.StandInServer
import org.evvato.sync.telemetry.NetworkEvent
import org.evvato.sync.telemetry.NetworkObserver
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit

/** WsManager and WsConnection against the server stand-in's WebSocket, with the selector idle (direct). */
@RunWith(RobolectricTestRunner::class)
class WsManagerTest {
    companion object {
        private lateinit var server: StandInServer
        private var invite = "PH-123456789"

        @BeforeClass @JvmStatic
        fun start() {
            server = StandInServer(0, listOf(invite)).apply { start() }
            System.setProperty("sync.baseUrl", "http://127.0.0.1:${server.listeningPort}/")
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val auth = AuthRepository(ctx)
    private val connections = mutableListOf<WsConnection>()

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

    /** One app's WebSocket stack, wired as Hilt wires it. */
    private fun manager(): Pair<WsManager, WsConnection> {
        val selector = idleSelector()
        val proxy = ProxyProvider(SettingsRepository(ctx))
        val monitor = NetworkMonitor(ctx)
        val observer = object : NetworkObserver { override fun record(event: NetworkEvent) {} }
        val dns = DohResolver(
            selector, DohEndpointBootstrap({ "" }, { "" }),
            DohCache({ ctx.getSharedPreferences("doh_test", Context.MODE_PRIVATE) }, { System.currentTimeMillis() }),
        )
        val connection = WsConnection(ctx, auth, proxy, monitor, LastActiveTracker(ctx), observer, selector, dns)
        connections += connection
        val manager = WsManager(connection, WsRouter(observer), WsSignalingChannel(connection, proxy, monitor), selector, monitor)
        return manager to connection
    }

    private fun register(nickname: String): RegisterResponse = runBlocking {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        fun api(token: String?) = Retrofit.Builder().baseUrl(PhantomCore.baseUrl)
            .client(OkHttpClient.Builder().addInterceptor { c ->
                c.proceed(if (token == null) c.request() else c.request().newBuilder().header("Authorization", "Bearer $token").build())
            }.build())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build().create(SyncApi::class.java)
        val user = api(null).register(
            RegisterRequest(
                code = invite, nickname = nickname, identityKey = "ik", signedPreKey = "spk", signedPreKeySignature = "sig",
                signedPreKeyId = 1, preKeys = listOf(PreKeyDto(1, "pk")), registrationId = 1,
            )
        )
        invite = api(user.authToken).generateInvite().code
        user
    }

    private fun connectAs(user: RegisterResponse): Pair<WsManager, WsConnection> = runBlocking {
        auth.authToken = user.authToken
        val (m, c) = manager()
        m.connect()
        assertTrue(m.awaitConnect(10_000L))
        m to c
    }

    private fun <T> await(what: () -> T?): T = runBlocking {
        withTimeout(10_000L) { while (what() == null) kotlinx.coroutines.delay(20); what()!! }
    }

    @After
    fun tearDown() = connections.forEach { it.machine.emit(ConnEvent.Stop); it.scope.cancel() }

    @Test
    fun connectAuthenticatesAndReportsConnected() {
        val (m, _) = connectAs(register("alice"))
        assertTrue(m.isConnected())
        assertFalse(m.sessionStolen.value)
    }

    @Test
    fun aSecondLoginOfTheSameUserMakesTheFirstReportSessionStolen() {
        val alice = register("alice")
        val (first, _) = connectAs(alice)
        val (second, _) = connectAs(alice)
        await { first.sessionStolen.value.takeIf { it } }
        assertFalse(first.isConnected())
        assertTrue(second.isConnected())
    }

    @Test
    fun probePingIsAnsweredAndSilenceLeadsToAReconnect() {
        val (m, c) = connectAs(register("alice"))
        val before = c.machine.state.value as ConnState.Connected
        Thread.sleep(20)
        m.probeForeground()
        await { (c.machine.state.value as? ConnState.Connected)?.takeIf { it.lastInboundMs > before.lastInboundMs } }

        c.machine.emit(ConnEvent.LivenessCheck(System.currentTimeMillis() + 61_000L))
        val after = await { (c.machine.state.value as? ConnState.Connected)?.takeIf { it.socket !== before.socket } }
        assertNotSame(before.socket, after.socket)
    }

    @Test
    fun aMessageFrameArrivesAsIncomingMessageAndTheSenderGetsItsAck() = runBlocking {
        val alice = register("alice")
        val bob = register("bob")
        val (bobWs, _) = connectAs(bob)
        val incoming = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(10_000L) { bobWs.events.filterIsInstance<WsEvent.IncomingMessage>().first() }
        }
        val (aliceWs, _) = connectAs(alice)
        val ack = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000L) { aliceWs.acks.first() } }
        assertTrue(aliceWs.send("message", mapOf("to" to bob.userId, "payload" to "cGF5", "client_msg_id" to "c1")))
        val msg = incoming.await()
        assertEquals(alice.userId to "cGF5", msg.from to msg.payload)
        assertEquals(WsManager.Ack("c1", msg.id), ack.await())
    }
}
