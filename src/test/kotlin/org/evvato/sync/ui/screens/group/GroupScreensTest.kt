package org.evvato.sync.ui.screens.group

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
import org.evvato.sync.crypto.group.GroupKeyRotator
import org.evvato.sync.crypto.group.GroupKeyStore
import org.evvato.sync.crypto.signal.IdentityCompromiseHandler
import org.evvato.sync.crypto.signal.KeyGenerator
import org.evvato.sync.crypto.signal.SignalManager
import org.evvato.sync.crypto.signal.SignalProtocolStoreImpl
import org.evvato.sync.data.local.SyncDatabase
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.data.repository.OutboxRepository
import org.evvato.sync.data.repository.SessionState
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
import org.evvato.sync.network.ws.DeadDropPoller
import org.evvato.sync.network.ws.WsManager
import org.evvato.sync.network.ws.testWsStack
import org.evvato.sync.server.StandInServer
import org.evvato.sync.telemetry.NetworkEvent
import org.evvato.sync.telemetry.NetworkObserver
import org.evvato.sync.ui.componentActivityRegistered
import org.evvato.sync.ui.components.PhantomEditText
import org.evvato.sync.ui.theme.PhantomTheme
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Group create, list, dialog and member removal over the app's view models and pipeline
 * (WsManager on the server stand-in, Signal, in-memory Room); bob is a plain WebSocket client.
 */
@RunWith(RobolectricTestRunner::class)
class GroupScreensTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(componentActivityRegistered()).around(rule)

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
    private val carol = Device("carol")
    private val settings = SettingsRepository(alice.context)
    private val chats = ChatRepository(alice.db.chatDao(), alice.db.messageDao())
    private val groups = GroupRepository(alice.db.groupDao(), alice.db.groupMessageDao(), alice.db.hiddenGroupDao(), settings)
    private val contacts = ContactRepository(alice.context, alice.db.contactDao(), alice.db.hiddenContactDao(), alice.api)
    private val ws: WsManager = testWsStack(alice.context, alice.auth, settings).first
    private val keyStore = GroupKeyStore(alice.db.signalDao())
    private val groupCrypto = GroupCryptoManager(keyStore)
    private val distributor = GroupKeyDistributor(alice.signal, keyStore, groupCrypto)
    private val retrofit = NetworkModule.provideRetrofit(
        OkHttpClient.Builder().addInterceptor(AuthInterceptor(alice.auth)).build(), NetworkModule.provideJson(),
    )
    private val dropApi = retrofit.create(DropApi::class.java)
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
        val messengerApi = retrofit.create(HttpMessengerApi::class.java)
        val detector = object : Detector {
            override val signature = MutableStateFlow(Signature.Clean)
            override fun start() {}
            override fun stop() {}
            override suspend fun probeNow() = signature.value
        }
        val impl = MessagePipelineImpl(
            alice.context, alice.signal, groupCrypto, distributor, ws,
            HttpMessenger(messengerApi, settings, OversizeMessageFetcher(messengerApi)),
            MessagingTransportPolicy(detector, HttpTransportMode.OFF, scope), alice.api, dropApi,
            chats, contacts, groups,
            KeyGenerator(alice.auth, alice.db.signalDao()), settings, calls, alice.db.messageActionDao(),
            OutboxRepository(alice.db.outboxDao(), alice.context), alice.db.groupMemberDao(),
            alice.db.groupMessageReadDao(), alice.db.messageDao(), alice.db.groupMessageDao(),
        )
        pipeline = MessagePipeline(impl, MessageSender(impl), MessageReceiver(impl), OutboxScheduler(impl), RelayDispatcher(impl))
    }

    private val bobFrames = LinkedBlockingQueue<JSONObject>()
    private lateinit var bobSocket: WebSocket

    private fun nextBobFrame(type: String): JSONObject {
        var frame: JSONObject? = null
        until("a '$type' frame") {
            frame = bobFrames.poll(50, TimeUnit.MILLISECONDS)?.takeIf { it.getString("type") == type }
            frame != null
        }
        return frame!!
    }

    /** Three users registered, alice's app connected, bob and carol her contacts, bob's socket open. */
    private fun connected() {
        alice.register("PH-123456789")
        runBlocking { settings.setUserId(alice.userId) }
        bob.register(runBlocking { alice.api.generateInvite().code })
        carol.register(runBlocking { alice.api.generateInvite().code })
        runBlocking {
            contacts.upsert(Contact(bob.userId, "Bob"))
            contacts.upsert(Contact(carol.userId, "Carol"))
        }
        ws.connect()
        runBlocking { withTimeout(10_000) { ws.awaitConnect(10_000) } }
        bobSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(PhantomCore.baseUrl.replaceFirst("http", "ws") + "ws").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { bobFrames.put(JSONObject(text)) }
            },
        ).also { it.send(JSONObject().put("type", "auth").put("token", bob.auth.authToken).toString()) }
    }

    /** Creates "Team" with bob and carol through the create view model; returns the group id. */
    private fun createTeam(): String {
        val vm = GroupCreateViewModel(contacts, groups, settings, alice.api, dropApi, pipeline, distributor)
        var created: String? = null
        vm.onNameChange("Team")
        vm.onSelectionChanged(setOf(bob.userId, carol.userId))
        vm.createGroup { created = it }
        until("created") { created != null || vm.error.value != null }
        assertEquals(null, vm.error.value)
        return created!!
    }

    @After
    fun tearDown() {
        if (::bobSocket.isInitialized) bobSocket.close(1000, null)
        scope.cancel()
        server.stop()
        listOf(alice, bob, carol).forEach { it.db.close() }
    }

    /** Polls [check], running the main looper in between: the view models launch on Main. */
    private fun until(what: String, check: suspend () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!runBlocking { check() }) {
            if (System.currentTimeMillis() > end) error("timed out waiting for: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun showsText(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun blankNameDoesNotCreateWhileTwoContactsCreateOnTheServerAndLocallyWithAKeyAndTheListShowsUnread() {
        connected()
        val vm = GroupCreateViewModel(contacts, groups, settings, alice.api, dropApi, pipeline, distributor)
        vm.onNameChange("   ")
        vm.onSelectionChanged(setOf(bob.userId, carol.userId))
        vm.createGroup { error("created with a blank name") }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(500)
        assertTrue(runBlocking { alice.api.getGroups() }.groups.isEmpty())

        val gid = createTeam()
        val onServer = runBlocking { alice.api.getGroupInfo(gid) }
        assertEquals(setOf(alice.userId, bob.userId, carol.userId), onServer.members.map { it.userId }.toSet())
        assertEquals("Team", runBlocking { groups.getById(gid) }!!.name)
        assertEquals(3, runBlocking { groups.getMembers(gid) }.size)
        assertTrue(runBlocking { keyStore.hasKey(gid) })

        runBlocking { repeat(2) { alice.db.groupDao().incrementUnread(gid) } }
        val listVm = GroupListViewModel(alice.context, groups, SessionState())
        rule.setContent { PhantomTheme { GroupListScreen(onOpenGroupDialog = {}, onCreateGroup = {}, viewModel = listVm) } }
        showsText("Team")
        showsText("2")
    }

    @Test
    fun textSentInTheGroupDialogGoesOutAsAGroupMsgFrame() {
        connected()
        val gid = createTeam()
        val vm = GroupDialogViewModel(
            SavedStateHandle(mapOf("groupId" to gid)), alice.context, groups, contacts, settings, pipeline,
            SoundEffects(alice.context, settings), ws, DeadDropPoller(groups, pipeline, dropApi), SessionState(),
        )
        rule.setContent {
            PhantomTheme {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "group") { composable("group") { GroupDialogScreen(nav, viewModel = vm) } }
            }
        }
        rule.runOnUiThread {
            fun find(v: View): PhantomEditText? = v as? PhantomEditText
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(rule.activity.window.decorView)!!.setText("hello team")
        }
        rule.onNodeWithContentDescription("Send").performClick()
        val frame = nextBobFrame("group_msg")
        assertEquals(gid, frame.getString("group_id"))
        assertEquals(alice.userId, frame.getString("from"))
        until("stored") { groups.observeMessages(gid).first().any { it.text == "hello team" } }
    }

    @Test
    fun removingAMemberCallsTheServerAndRotatesTheKey() {
        connected()
        val gid = createTeam()
        val before = runBlocking { keyStore.getActiveKeyWithId(gid) }!!
        val vm = GroupInfoViewModel(
            SavedStateHandle(mapOf("groupId" to gid)), groups, contacts, settings,
            GroupKeyRotator(groups, distributor, pipeline, settings), keyStore, alice.api, dropApi, pipeline, SessionState(),
        )
        vm.removeMember(carol.userId)
        until("removed on the server") { alice.api.getGroupInfo(gid).members.none { it.userId == carol.userId } }
        until("key rotated") { keyStore.getActiveKeyWithId(gid)?.let { it.keyId != before.keyId } == true }
        assertNotEquals(before.keyId, runBlocking { keyStore.getActiveKeyWithId(gid) }!!.keyId)
        assertEquals(listOf(alice.userId, bob.userId).toSet(), runBlocking { groups.getMembers(gid) }.map { it.userId }.toSet())
    }
}
