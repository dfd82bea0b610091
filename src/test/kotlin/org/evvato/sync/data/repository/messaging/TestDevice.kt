package org.evvato.sync.data.repository.messaging

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.util.Base64
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dagger.Lazy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.evvato.sync.call.CallManager
import org.evvato.sync.call.CallSessionController
import org.evvato.sync.call.CallSignalingAdapter
import org.evvato.sync.crypto.group.GroupCryptoManager
import org.evvato.sync.crypto.group.GroupKeyDistributor
import org.evvato.sync.crypto.group.GroupKeyStore
import org.evvato.sync.crypto.signal.IdentityCompromiseHandler
import org.evvato.sync.crypto.signal.KeyGenerator
import org.evvato.sync.crypto.signal.SignalManager
import org.evvato.sync.crypto.signal.SignalProtocolStoreImpl
import org.evvato.sync.data.local.SyncDatabase
import org.evvato.sync.data.model.EncryptedPayload
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.data.repository.OutboxRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.di.NetworkModule
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.api.AuthInterceptor
import org.evvato.sync.network.api.DropApi
import org.evvato.sync.network.api.HttpMessengerApi
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.PreKeyDto
import org.evvato.sync.network.api.dto.RegisterRequest
import org.evvato.sync.network.http.HttpMessenger
import org.evvato.sync.network.http.HttpTransportMode
import org.evvato.sync.network.http.MessagingTransportPolicy
import org.evvato.sync.network.http.OversizeMessageFetcher
import org.evvato.sync.network.relay.WsRelayChannel
import org.evvato.sync.network.relay.WsSenderImpl
import org.evvato.sync.network.router.Detector
import org.evvato.sync.network.router.Signature
import org.evvato.sync.network.ws.WsManager
import org.evvato.sync.network.ws.testWsStack
import org.evvato.sync.server.StandInServer
import org.evvato.sync.telemetry.NetworkEvent
import org.evvato.sync.telemetry.NetworkObserver
import org.json.JSONObject
import org.junit.rules.ExternalResource

/** The server stand-in on a free port, with PhantomCore's base URL pointed at it; [invites] are single-use. */
fun standInServer(invites: List<String> = listOf("PH-123456789")): StandInServer {
    return StandInServer(0, invites).apply { start() }
        .also { System.setProperty("sync.baseUrl", "http://127.0.0.1:${it.listeningPort}/") }
}

/** [standInServer] for a whole test class: started before its first test, stopped after its last. */
class StandInServerRule(private val invites: List<String> = listOf("PH-123456789")) : ExternalResource() {
    private lateinit var server: StandInServer
    override fun before() { server = standInServer(invites) }
    override fun after() = server.stop()
}

/** Polls [check] until it holds, failing after 15 s. */
fun until(what: String, check: suspend () -> Boolean) = runBlocking {
    withTimeoutOrNull(15_000) { while (!check()) delay(50) } ?: error("timed out waiting for: $what")
}

/** The peer: a plain WebSocket client speaking the server's frames. */
class Peer(val device: TestDevice) {
    private val frames = LinkedBlockingQueue<JSONObject>()
    private val ws: WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url(PhantomCore.baseUrl.replaceFirst("http", "ws") + "ws").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { frames.put(JSONObject(text)) }
        },
    ).also { it.send(JSONObject().put("type", "auth").put("token", device.auth.authToken).toString()) }

    fun next(type: String): JSONObject = nextOrNull(type, 15) ?: error("no '$type' frame")

    /** The next [type] frame within [seconds] of the last frame, or null. */
    fun nextOrNull(type: String, seconds: Long): JSONObject? {
        while (true) {
            val f = frames.poll(seconds, TimeUnit.SECONDS) ?: return null
            if (f.getString("type") == type) return f
        }
    }

    /** Decrypts a `message` frame's payload the way the receiving app does. */
    fun open(frame: JSONObject, from: String): JSONObject {
        val env = JSONObject(String(PhantomCore.unshapeIncoming(Base64.decode(frame.getString("payload"), Base64.NO_WRAP))!!))
        return JSONObject(device.signal.decrypt(from, EncryptedPayload(env.getInt("type"), env.getString("body"))))
    }

    fun sendTo(to: String, plaintext: JSONObject) {
        ws.send(JSONObject().put("type", "message").put("to", to).put("payload", Base64.encodeToString(seal(device, to, plaintext), Base64.NO_WRAP)).toString())
    }

    fun send(frame: JSONObject) = ws.send(frame.toString())

    fun close() = ws.close(1000, null)
}

/** [from]'s Signal message to [to], shaped as a pipeline sends it. */
fun seal(from: TestDevice, to: String, plaintext: JSONObject): ByteArray {
    val enc = from.signal.encrypt(to, plaintext.toString())
    return PhantomCore.shapeOutgoing(JSONObject().put("type", enc.type).put("body", enc.body).toString().toByteArray())!!
}

/**
 * One device's whole stack as the app joins it: its own preferences files and Room database, Signal
 * stores, WsManager on the server stand-in, the message pipeline and the call classes.
 */
class TestDevice(name: String, private val scope: CoroutineScope) {
    val context: Context = object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
        override fun getSharedPreferences(file: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("${name}_$file", mode)
        override fun getApplicationContext(): Context = this
    }
    val db = Room.inMemoryDatabaseBuilder(context, SyncDatabase::class.java).allowMainThreadQueries().build()
    val auth = AuthRepository(context)
    val keys = runBlocking { KeyGenerator(auth, db.signalDao()).generateRegistrationKeys() }
    val signal = SignalManager(
        SignalProtocolStoreImpl(
            db.signalDao(), auth,
            IdentityCompromiseHandler(context, db.contactDao(), db.groupDao(), db.messageDao()),
        ),
    )
    private val retrofit = NetworkModule.provideRetrofit(
        OkHttpClient.Builder().addInterceptor(AuthInterceptor(auth)).build(), NetworkModule.provideJson(),
    )
    val api: SyncApi = retrofit.create(SyncApi::class.java)
    val dropApi: DropApi = retrofit.create(DropApi::class.java)
    lateinit var userId: String

    val settings = SettingsRepository(context)
    val chats = ChatRepository(db.chatDao(), db.messageDao())
    val groups = GroupRepository(db.groupDao(), db.groupMessageDao(), db.hiddenGroupDao(), settings)
    val contacts = ContactRepository(context, db.contactDao(), db.hiddenContactDao(), api)
    val ws: WsManager = testWsStack(context, auth, settings).first
    val relay by lazy { WsRelayChannel(WsSenderImpl(ws)) }
    val groupKeyStore = GroupKeyStore(db.signalDao())
    val groupKeys = GroupKeyDistributor(signal, groupKeyStore, GroupCryptoManager(groupKeyStore))

    lateinit var pipeline: MessagePipeline
    val calls: CallManager
    private val impl: MessagePipelineImpl

    init {
        val observer = object : NetworkObserver { override fun record(event: NetworkEvent) {} }
        // The call classes reach the pipeline lazily, as the app's component hands it to them.
        val lazyPipeline = Lazy { pipeline }
        val controller = CallSessionController(context, lazyPipeline, observer)
        calls = CallManager(
            context, ws, api, controller,
            CallSignalingAdapter(context, controller, lazyPipeline, chats, contacts, settings, db.messageActionDao()),
            lazyPipeline, contacts, observer,
        )
        val messengerApi = retrofit.create(HttpMessengerApi::class.java)
        val detector = object : Detector {
            override val signature = MutableStateFlow(Signature.Clean)
            override fun start() {}
            override fun stop() {}
            override suspend fun probeNow() = signature.value
        }
        impl = MessagePipelineImpl(
            context, signal, GroupCryptoManager(groupKeyStore), groupKeys, ws,
            HttpMessenger(messengerApi, settings, OversizeMessageFetcher(messengerApi)),
            MessagingTransportPolicy(detector, HttpTransportMode.OFF, scope), api, dropApi,
            chats, contacts, groups,
            KeyGenerator(auth, db.signalDao()), settings, calls, db.messageActionDao(),
            OutboxRepository(db.outboxDao(), context), db.groupMemberDao(),
            db.groupMessageReadDao(), db.messageDao(), db.groupMessageDao(),
        )
        pipeline = MessagePipeline(impl, MessageSender(impl), MessageReceiver(impl), OutboxScheduler(impl), RelayDispatcher(impl))
    }

    fun register(code: String) = runBlocking {
        val r = api.register(
            RegisterRequest(
                code = code, nickname = "nick", identityKey = keys.identityKey, signedPreKey = keys.signedPreKey,
                signedPreKeySignature = keys.signedPreKeySignature, signedPreKeyId = keys.signedPreKeyId,
                preKeys = keys.preKeys.map { PreKeyDto(it.keyId, it.publicKey) }, registrationId = keys.registrationId,
            )
        )
        auth.authToken = r.authToken
        userId = r.userId
    }

    /** Stores the user id, starts the pipeline and connects the socket, as the app does after login. */
    fun connect() {
        runBlocking { settings.setUserId(userId) }
        pipeline.startReceiving(scope)
        ws.connect()
        runBlocking { withTimeout(10_000) { ws.awaitConnect(10_000) } }
    }
}
