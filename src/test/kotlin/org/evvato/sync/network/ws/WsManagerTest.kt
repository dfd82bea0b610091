package org.evvato.sync.network.ws

import android.content.Context
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.PreKeyDto
import org.evvato.sync.network.api.dto.RegisterRequest
import org.evvato.sync.network.api.dto.RegisterResponse
import org.evvato.sync.network.ws.fsm.ConnEvent
import org.evvato.sync.network.ws.fsm.ConnState
import org.evvato.sync.server.StandInServer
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

    /** One app's WebSocket stack, wired as Hilt wires it. */
    private fun manager(): Pair<WsManager, WsConnection> =
        testWsStack(ctx, auth, SettingsRepository(ctx)).also { connections += it.second }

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
    fun aFrameSentInReactionToEachAuthOkGoesOut() = runBlocking {
        val (m, c) = connectAs(register("alice"))
        // As PresenceTracker announces on AuthOk; Unconfined reacts the moment the event is published.
        val sent = CopyOnWriteArrayList<Boolean>()
        val reaction = launch(Dispatchers.Unconfined) {
            m.events.filterIsInstance<WsEvent.AuthOk>().collect { sent += m.send("presence_update", mapOf("active" to true)) }
        }
        for (reconnects in 1..3) {
            c.machine.emit(ConnEvent.LivenessCheck(System.currentTimeMillis() + 61_000L))
            await { sent.takeIf { it.size == reconnects } }
        }
        reaction.cancel()
        assertEquals(listOf(true, true, true), sent)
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
