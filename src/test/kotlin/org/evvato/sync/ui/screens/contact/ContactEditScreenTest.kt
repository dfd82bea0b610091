package org.evvato.sync.ui.screens.contact

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.lifecycle.SavedStateHandle
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.evvato.sync.crypto.signal.IdentityCompromiseHandler
import org.evvato.sync.crypto.signal.SignalManager
import org.evvato.sync.crypto.signal.SignalProtocolStoreImpl
import org.evvato.sync.data.local.SyncDatabase
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.SessionState
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.ui.componentActivityRegistered
import org.evvato.sync.ui.theme.PhantomTheme
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import retrofit2.Retrofit

/** Contact edit and the contacts tab over their view models and an in-memory database. */
// Native graphics: Compose's vector icons cannot be drawn into the legacy mode's bitmaps.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ContactEditScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(componentActivityRegistered()).around(rule)

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(ctx, SyncDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    @Test
    fun anAliasSavedInContactEditShowsInTheContactsList() {
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1/").build().create(SyncApi::class.java)
        val contacts = ContactRepository(ctx, db.contactDao(), db.hiddenContactDao(), api)
        runBlocking { contacts.upsert(Contact("u1", "bob")) }
        val auth = AuthRepository(ctx)
        val signal = SignalManager(
            SignalProtocolStoreImpl(
                db.signalDao(), auth, IdentityCompromiseHandler(ctx, db.contactDao(), db.groupDao(), db.messageDao()),
            ),
        )
        val edit = ContactEditViewModel(
            SavedStateHandle(mapOf("contactId" to "u1")), contacts,
            ChatRepository(db.chatDao(), db.messageDao()), signal, SettingsRepository(ctx),
        )
        val list = ContactsViewModel(contacts, SessionState())
        var screen by mutableStateOf("contacts")
        var selecting by mutableStateOf(false)
        rule.setContent {
            PhantomTheme {
                if (screen == "edit") ContactEditScreen(onBack = { screen = "contacts" }, onDeleted = {}, viewModel = edit)
                else ContactsScreen(
                    onOpenDialog = {}, onAddContact = {}, selectionMode = selecting,
                    onSelectionModeChanged = { selecting = it }, viewModel = list,
                )
            }
        }

        // A long press enters selection with the pressed contact selected.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("bob").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("bob").performTouchInput { longClick() }
        rule.onNodeWithText("1 selected").assertExists()

        // (Selection first: under Robolectric the text field's magnifier cannot be dismissed once shown.)
        rule.runOnIdle { selecting = false; screen = "edit" }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Nickname: bob").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Bobby")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // The alias is saved on the main dispatcher, so the looper runs while waiting.
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); screen == "contacts" && rule.onAllNodesWithText("Bobby").fetchSemanticsNodes().isNotEmpty() }
    }
}
