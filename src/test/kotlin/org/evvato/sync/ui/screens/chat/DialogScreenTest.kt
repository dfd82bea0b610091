package org.evvato.sync.ui.screens.chat

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.evvato.sync.audio.SoundEffects
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.repository.messaging.TestDevice
import org.evvato.sync.data.repository.messaging.standInServer
import org.evvato.sync.network.ws.WsEvent
import org.evvato.sync.ui.componentActivityRegistered
import org.evvato.sync.ui.components.PhantomEditText
import org.evvato.sync.ui.navigation.Routes
import org.evvato.sync.ui.screens.forward.ForwardPickerScreen
import org.evvato.sync.ui.screens.forward.ForwardPickerViewModel
import org.evvato.sync.ui.theme.PhantomTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The 1:1 dialog and the forward picker on alice's whole stack, bob a second device over the server stand-in. */
// Native graphics: the delete popup's backdrop copies the window, and the legacy mode's bitmaps
// cannot hold Compose's vector icons.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class DialogScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(componentActivityRegistered()).around(rule)

    private val server = standInServer()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val alice = TestDevice("alice", scope)
    private val bob = TestDevice("bob", scope)

    private val viewModels = mutableListOf<ViewModel>()

    @After
    fun tearDown() {
        // The view models are built here, not by a store that would clear them: their flows stop
        // before the databases they query are closed.
        viewModels.forEach { it.viewModelScope.cancel() }
        scope.cancel()
        server.stop()
        alice.db.close()
        bob.db.close()
    }

    /** Both devices registered and connected, bob an online contact of alice's, the dialog with bob open. */
    private fun openDialog() {
        alice.register("PH-123456789")
        bob.register(runBlocking { alice.api.generateInvite().code })
        alice.connect()
        bob.connect()
        runBlocking { alice.contacts.upsert(Contact(bob.userId, "Bob", isOnline = true)) }
        val vm = DialogViewModel(
            SavedStateHandle(mapOf("contactId" to bob.userId)), alice.context, alice.chats, alice.contacts,
            alice.settings, alice.pipeline, SoundEffects(alice.context, alice.settings), alice.ws,
        )
        val picker = ForwardPickerViewModel(alice.contacts, alice.groups, alice.chats, alice.settings, alice.pipeline)
        viewModels += listOf(vm, picker)
        rule.setContent {
            PhantomTheme {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "dialog") {
                    composable("dialog") { DialogScreen(nav, viewModel = vm) }
                    composable(Routes.FORWARD_PICKER) {
                        ForwardPickerScreen(onBack = {}, onForwardedToContact = {}, onForwardedToGroup = {}, viewModel = picker)
                    }
                }
            }
        }
    }

    // Not `from`: the devices share the process's settings DataStore, so it holds the user id connected last.
    private fun messages(device: TestDevice, chatId: String): List<Message> =
        runBlocking { device.chats.observeMessages(chatId).first() }

    /** Waits, running the main looper's tasks (the view models resume on Dispatchers.Main). */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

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

    private fun showsText(text: String) = waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun sentTextReachesThePeerAndDeleteForEveryoneRemovesItOnBothWhileABlankComposerSendsNothing() {
        openDialog()
        val typing = scope.async(start = CoroutineStart.UNDISPATCHED) { bob.ws.events.first { it is WsEvent.Typing } }
        typeAndSend("   ")
        typeAndSend("hello bob")
        waitFor { messages(bob, alice.userId).any { it.text == "hello bob" } }
        assertEquals(listOf(bob.userId to "hello bob"), messages(alice, bob.userId).map { it.to to it.text })
        waitFor { typing.isCompleted }

        rule.onNodeWithText("hello bob").performTouchInput { longClick() }
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete for everyone").performClick()
        waitFor { messages(alice, bob.userId).isEmpty() && messages(bob, alice.userId).isEmpty() }
    }

    @Test
    fun swipeToReplySendsTheQuotedMessageAlong() {
        openDialog()
        runBlocking { alice.chats.receiveMessage(Message("q1", bob.userId, alice.userId, "where are you?", System.currentTimeMillis()), bob.userId) }
        showsText("where are you?")
        rule.onNodeWithText("where are you?").performTouchInput { swipeLeft(endX = right - 150.dp.toPx()) }
        typeAndSend("at home")
        waitFor { messages(bob, alice.userId).any { it.text == "at home" && it.replyTo?.id == "q1" } }
    }

    @Test
    fun forwardingAMessageCreatesItInTheOtherContactsChat() {
        openDialog()
        runBlocking {
            alice.contacts.upsert(Contact("carol", "Carol"))
            alice.chats.receiveMessage(Message("f1", bob.userId, alice.userId, "pass it on", System.currentTimeMillis()), bob.userId)
        }
        showsText("pass it on")
        rule.onNodeWithText("pass it on").performTouchInput { longClick() }
        rule.onNodeWithText("Forward").performClick()
        showsText("Carol")
        rule.onNodeWithText("Carol").performClick()
        // The confirm dialog's button (the picker's title starts with the same word).
        rule.onAllNodesWithText("Forward").onLast().performClick()
        waitFor { messages(alice, "carol").any { it.text == "pass it on" && it.to == "carol" } }
    }
}
