package org.evvato.sync.ui.screens.group

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.room.Room
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.evvato.sync.audio.SoundEffects
import org.evvato.sync.crypto.group.GroupKeyRotator
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.repository.SessionState
import org.evvato.sync.data.repository.messaging.TestDevice
import org.evvato.sync.data.repository.messaging.standInServer
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.ws.DeadDropPoller
import org.evvato.sync.network.ws.WsManager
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

    private val server = standInServer()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val alice = TestDevice("alice", scope)
    private val bob = TestDevice("bob", scope)
    private val carol = TestDevice("carol", scope)
    private val settings = alice.settings
    private val groups = alice.groups
    private val contacts = alice.contacts
    private val ws = alice.ws
    private val keyStore = alice.groupKeyStore
    private val distributor = alice.groupKeys
    private val dropApi = alice.dropApi
    private val pipeline = alice.pipeline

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
    fun textAndAPickedEmojiSentInTheGroupDialogGoOutAsGroupMsgFrames() {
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

        rule.onNodeWithContentDescription("Emoji").performClick()
        rule.onNodeWithText("\uD83D\uDE00").performClick()
        rule.onNodeWithContentDescription("Send").performClick()
        nextBobFrame("group_msg")
        until("emoji stored") { groups.observeMessages(gid).first().any { it.text == "\uD83D\uDE00" } }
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
