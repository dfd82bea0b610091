package org.evvato.sync.ui.screens.chat

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.evvato.sync.data.local.SyncDatabase
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.SessionState
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.router.idleTunnelSelector
import org.evvato.sync.network.ws.testWsStack
import org.evvato.sync.ui.componentActivityRegistered
import org.evvato.sync.ui.theme.PhantomTheme
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit

/** The Chats tab over in-memory Room, its view model built as Hilt builds it. */
@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(componentActivityRegistered()).around(rule)

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, SyncDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    @Test
    fun chatShowsPreviewAndUnreadCountAndSearchFindsAnOlderMessage() {
        val settings = SettingsRepository(context)
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1/").build().create(SyncApi::class.java)
        val chats = ChatRepository(db.chatDao(), db.messageDao())
        val contacts = ContactRepository(context, db.contactDao(), db.hiddenContactDao(), api)
        runBlocking {
            contacts.upsert(Contact("u1", "Alice"))
            chats.ensureChat("u1")
            chats.receiveMessage(Message("m1", "u1", "me", "the launch code is 42", 1_000), "u1")
            chats.receiveMessage(Message("m2", "u1", "me", "see you at noon", 2_000), "u1")
        }
        val vm = ChatListViewModel(
            context, chats, contacts,
            GroupRepository(db.groupDao(), db.groupMessageDao(), db.hiddenGroupDao(), settings),
            SessionState(), testWsStack(context, AuthRepository(context), settings).first, idleTunnelSelector(),
        )
        rule.setContent { PhantomTheme { ChatListScreen(onOpenDialog = {}, searchExpanded = true, viewModel = vm) } }

        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Alice")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("see you at noon").assertExists()
        rule.onNodeWithText("2").assertExists()

        // The search hides the chat (neither its name nor its preview matches) and lists the older
        // message that does.
        vm.onSearchChange("launch")
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("the launch code is 42")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Messages").assertExists()
        rule.onNodeWithText("see you at noon").assertDoesNotExist()
    }
}
