package org.evvato.sync.ui.screens.chat

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dagger.Lazy
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.evvato.sync.audio.SoundEffects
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
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.EncryptedPayload
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.data.repository.OutboxRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.data.repository.messaging.MessagePipelineImpl
import org.evvato.sync.data.repository.messaging.MessageReceiver
import org.evvato.sync.data.repository.messaging.MessageSender
import org.evvato.sync.data.repository.messaging.OutboxScheduler
import org.evvato.sync.data.repository.messaging.RelayDispatcher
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
import org.evvato.sync.network.router.Detector
import org.evvato.sync.network.router.Signature
import org.evvato.sync.network.ws.WsManager
import org.evvato.sync.network.ws.testWsStack
import org.evvato.sync.server.StandInServer
import org.evvato.sync.telemetry.NetworkEvent
import org.evvato.sync.telemetry.NetworkObserver
import org.evvato.sync.ui.components.PhantomEditText
import org.evvato.sync.ui.screens.forward.ForwardPickerScreen
import org.evvato.sync.ui.screens.forward.ForwardPickerViewModel
import org.evvato.sync.ui.theme.PhantomTheme
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The 1:1 dialog and the forward picker on the app's pipeline (WsManager on the server stand-in,
 * Signal, in-memory Room); the peer is a plain WebSocket client holding its own Signal store.
 */
@RunWith(RobolectricTestRunner::class)
class DialogScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(rule)

    private val server: StandInServer = run {
        System.setProperty("sync.baseUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        StandInServer(URI(PhantomCore.baseUrl).port, listOf("PH-123456789")).apply { start() }
    }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private inner class Device(name: String) {
        val context: Context = object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
            override fun getSharedPreferences(file: String, mode: Int): SharedPreferences =
                super.getSharedPreferences("${name}_$file", mode)
            override fun getApplicationContext(): Context = this
        }
        val db = Room.inMemoryDatabaseBuilder(context, SyncDatabase::class.java).allowMainThreadQueries().build()
        val auth = AuthRepository(context)
        val keys = runBlocking { KeyGenerator(auth, db.signalDao()).generateRegistrationKeys() }
        val signal = SignalManager(
            SignalProtocolStoreImpl(db.signalDao(), auth, IdentityCompromiseHandler(context, db.contactDao(), db.groupDao(), db.messageDao())),
        )
        val api: SyncApi = NetworkModule.provideRetrofit(
            OkHttpClient.Builder().addInterceptor(AuthInterceptor(auth)).build(), NetworkModule.provideJson(),
        ).create(SyncApi::class.java)
        lateinit var userId: String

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
    }

    private val alice = Device("alice")
    private val bob = Device("bob")
    private val settings = SettingsRepository(alice.context)
    private val chats = ChatRepository(alice.db.chatDao(), alice.db.messageDao())
    private val groups = GroupRepository(alice.db.groupDao(), alice.db.groupMessageDao(), alice.db.hiddenGroupDao(), settings)
    private val contacts = ContactRepository(alice.context, alice.db.contactDao(), alice.db.hiddenContactDao(), alice.api)
    private val ws: WsManager = testWsStack(alice.context, alice.auth, settings).first
    private lateinit var pipeline: MessagePipeline

    init {
        val observer = object : NetworkObserver { override fun record(event: NetworkEvent) {} }
        val lazyPipeline = Lazy { pipeline }
        val controller = CallSessionController(alice.context, lazyPipeline, observer)
        val calls = CallManager(
            alice.context, ws, alice.api, controller,
            CallSignalingAdapter(alice.context, controller, lazyPipeline, chats, contacts, settings, alice.db.messageActionDao()),
            lazyPipeline, contacts, observer,
        )
        val keyStore = GroupKeyStore(alice.db.signalDao())
        val groupCrypto = GroupCryptoManager(keyStore)
        val retrofit = NetworkModule.provideRetrofit(
            OkHttpClient.Builder().addInterceptor(AuthInterceptor(alice.auth)).build(), NetworkModule.provideJson(),
        )
        val messengerApi = retrofit.create(HttpMessengerApi::class.java)
        val detector = object : Detector {
            override val signature = MutableStateFlow(Signature.Clean)
            override fun start() {}
            override fun stop() {}
            override suspend fun probeNow() = signature.value
        }
        val impl = MessagePipelineImpl(
            alice.context, alice.signal, groupCrypto, GroupKeyDistributor(alice.signal, keyStore, groupCrypto), ws,
            HttpMessenger(messengerApi, settings, OversizeMessageFetcher(messengerApi)),
            MessagingTransportPolicy(detector, HttpTransportMode.OFF, scope), alice.api, retrofit.create(DropApi::class.java),
            chats, contacts, groups,
            KeyGenerator(alice.auth, alice.db.signalDao()), settings, calls, alice.db.messageActionDao(),
            OutboxRepository(alice.db.outboxDao(), alice.context), alice.db.groupMemberDao(),
            alice.db.groupMessageReadDao(), alice.db.messageDao(), alice.db.groupMessageDao(),
        )
        pipeline = MessagePipeline(impl, MessageSender(impl), MessageReceiver(impl), OutboxScheduler(impl), RelayDispatcher(impl))
    }

    /** The peer's socket: collects frames and opens `message` payloads as its app would. */
    private val frames = LinkedBlockingQueue<JSONObject>()
    private lateinit var peerSocket: WebSocket

    private fun nextMessageFromAlice(): JSONObject {
        while (true) {
            val f = frames.poll(15, TimeUnit.SECONDS) ?: error("no 'message' frame")
            if (f.getString("type") != "message") continue
            val env = JSONObject(String(PhantomCore.unshapeIncoming(Base64.decode(f.getString("payload"), Base64.NO_WRAP))!!))
            return JSONObject(bob.signal.decrypt(alice.userId, EncryptedPayload(env.getInt("type"), env.getString("body"))))
        }
    }

    private lateinit var vm: DialogViewModel

    /** Both users registered, alice's app connected, bob a contact, the dialog with bob open. */
    private fun openDialog() {
        alice.register("PH-123456789")
        runBlocking { settings.setUserId(alice.userId) }
        bob.register(runBlocking { alice.api.generateInvite().code })
        runBlocking { contacts.upsert(Contact(bob.userId, "Bob")) }
        ws.connect()
        runBlocking { withTimeout(10_000) { ws.awaitConnect(10_000) } }
        peerSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(PhantomCore.baseUrl.replaceFirst("http", "ws") + "ws").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { frames.put(JSONObject(text)) }
            },
        ).also { it.send(JSONObject().put("type", "auth").put("token", bob.auth.authToken).toString()) }
        vm = DialogViewModel(
            SavedStateHandle(mapOf("contactId" to bob.userId)), alice.context, chats, contacts, settings, pipeline,
            SoundEffects(alice.context, settings), ws,
        )
        val picker = ForwardPickerViewModel(contacts, groups, chats, settings, pipeline)
        rule.setContent {
            PhantomTheme {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "dialog") {
                    composable("dialog") { DialogScreen(nav, viewModel = vm) }
                    composable("forward_picker") {
                        ForwardPickerScreen(onBack = {}, onForwardedToContact = { nav.popBackStack() }, onForwardedToGroup = {}, viewModel = picker)
                    }
                }
            }
        }
    }

    @After
    fun tearDown() {
        if (::peerSocket.isInitialized) peerSocket.close(1000, null)
        scope.cancel()
        server.stop()
        alice.db.close()
        bob.db.close()
    }

    private fun until(what: String, check: suspend () -> Boolean) = runBlocking {
        withTimeoutOrNull(15_000) { while (!check()) { delay(50) } } ?: error("timed out waiting for: $what")
    }

    private fun stored(chatId: String): List<Message> = runBlocking { chats.observeMessages(chatId).first() }

    /** Types into the composer's EditText (an Android view inside Compose) and presses Send. */
    private fun typeAndSend(text: String) {
        rule.runOnUiThread {
            fun find(v: View): PhantomEditText? = v as? PhantomEditText
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(rule.activity.window.decorView)!!.setText(text)
        }
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForIdle()
    }

    private fun showsText(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun sendStoresTheMessageAndItReachesThePeerWhileABlankComposerSendsNothing() {
        openDialog()
        typeAndSend("   ")
        Thread.sleep(500)
        assertTrue(stored(bob.userId).isEmpty())

        typeAndSend("hello bob")
        until("stored") { stored(bob.userId).any { it.text == "hello bob" && it.from == alice.userId } }
        assertEquals("hello bob", nextMessageFromAlice().getString("__text"))
    }

    @Test
    fun swipeToReplySendsTheQuotedMessageAlong() {
        openDialog()
        runBlocking { chats.receiveMessage(Message("q1", bob.userId, alice.userId, "where are you?", System.currentTimeMillis()), bob.userId) }
        showsText("where are you?")
        rule.onNodeWithText("where are you?").performTouchInput { swipeRight() }
        typeAndSend("at home")
        until("reply stored") { stored(bob.userId).any { it.text == "at home" && it.replyTo?.id == "q1" } }
        assertEquals("q1", nextMessageFromAlice().getJSONObject("replyTo").getString("id"))
    }

    @Test
    fun deleteForEveryoneRemovesItHereAndSendsTheDeleteToThePeer() {
        openDialog()
        runBlocking { chats.sendMessage(Message("d1", alice.userId, bob.userId, "oops", System.currentTimeMillis()), bob.userId) }
        showsText("oops")
        rule.onNodeWithText("oops").performTouchInput { longClick() }
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete for everyone").performClick()
        until("deleted here") { stored(bob.userId).none { it.id == "d1" } }
        val control = nextMessageFromAlice()
        assertEquals("control_delete", control.getString("type"))
        assertEquals("d1", control.getString("msg_id"))
    }

    @Test
    fun forwardingAMessageCreatesItInTheOtherContactsChat() {
        openDialog()
        runBlocking {
            contacts.upsert(Contact("carol", "Carol"))
            chats.receiveMessage(Message("f1", bob.userId, alice.userId, "pass it on", System.currentTimeMillis()), bob.userId)
        }
        showsText("pass it on")
        rule.onNodeWithText("pass it on").performTouchInput { longClick() }
        rule.onNodeWithText("Forward").performClick()
        showsText("Carol")
        rule.onNodeWithText("Carol").performClick()
        rule.onAllNodes(hasText("Forward"))[1].performClick()
        until("forwarded") { stored("carol").any { it.text == "pass it on" && it.from == alice.userId } }
    }
}
