package org.evvato.sync.ui.screens.calls

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.evvato.sync.data.local.SyncDatabase
import org.evvato.sync.data.local.entity.MessageActionEntity
import org.evvato.sync.data.mapper.toEntity
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.repository.CallHistoryRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.SessionState
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.ui.componentActivityRegistered
import org.evvato.sync.ui.theme.PhantomTheme
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import retrofit2.Retrofit

/** The calls tab over CallsViewModel, CallHistoryRepository and an in-memory database. */
// Native graphics: the delete dialog's backdrop copies the window, and the legacy mode's bitmaps
// cannot hold Compose's vector icons.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class CallsScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(componentActivityRegistered()).around(rule)

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(ctx, SyncDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    @Test
    fun aFinishedCallIsListedUnderTodayAndDeletingItRemovesIt() {
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1/").build().create(SyncApi::class.java)
        val contacts = ContactRepository(ctx, db.contactDao(), db.hiddenContactDao(), api)
        runBlocking {
            contacts.upsert(Contact("u1", "bob"))
            // As CallSignalingAdapter.logCallEvent records it: the event message, then its action row.
            db.messageDao().upsert(Message("m1", from = "me", to = "u1", text = "__call:outgoing:1:05", timestamp = System.currentTimeMillis()).toEntity("u1"))
            db.messageActionDao().insert(MessageActionEntity("m1", "call", callStatus = "answered", callDirection = "outgoing", callDurationSec = 65))
        }
        val vm = CallsViewModel(CallHistoryRepository(db.messageActionDao(), db.messageDao()), contacts, SessionState())
        var selecting by mutableStateOf(false)
        rule.setContent {
            PhantomTheme { CallsScreen(selectionMode = selecting, onSelectionModeChanged = { selecting = it }, viewModel = vm) }
        }

        rule.waitUntil(5_000) { rule.onAllNodesWithText("bob").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Today").assertExists()

        rule.onNodeWithText("bob").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Delete").performClick()
        // The dialog's confirm button (the top bar's icon carries the same word).
        rule.onAllNodesWithText("Delete").onLast().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("No calls yet").fetchSemanticsNodes().isNotEmpty() }
    }
}
