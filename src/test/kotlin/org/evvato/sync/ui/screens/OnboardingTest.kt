package org.evvato.sync.ui.screens

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.evvato.sync.crypto.backup.BackupCrypto
import org.evvato.sync.crypto.backup.BackupManager
import org.evvato.sync.crypto.pin.PinCrypto
import org.evvato.sync.crypto.pin.PinManager
import org.evvato.sync.crypto.pin.PinManager.PinRole
import org.evvato.sync.crypto.signal.KeyGenerator
import org.evvato.sync.data.local.SyncDatabase
import org.evvato.sync.data.repository.AppMode
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.SessionState
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.data.repository.messaging.StandInServerRule
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.VerifyInviteRequest
import org.evvato.sync.network.ws.WsConnection
import org.evvato.sync.network.ws.WsManager
import org.evvato.sync.network.ws.testWsStack
import org.evvato.sync.network.ws.fsm.ConnEvent
import org.evvato.sync.ui.componentActivityRegistered
import org.evvato.sync.ui.screens.auth.InviteEntryScreen
import org.evvato.sync.ui.screens.auth.InviteEntryViewModel
import org.evvato.sync.ui.screens.auth.SeedPhraseScreen
import org.evvato.sync.ui.screens.auth.SeedPhraseViewModel
import org.evvato.sync.ui.screens.auth.SetupViewModel
import org.evvato.sync.ui.screens.pd.ChangePinViewModel
import org.evvato.sync.ui.screens.pd.PDSetupViewModel
import org.evvato.sync.ui.theme.PhantomTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit

/**
 * The new-user flow against the server stand-in and change PIN, over the app's view models.
 */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
    }

    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(componentActivityRegistered()).around(rule)

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(ctx, SyncDatabase::class.java).allowMainThreadQueries().build()
    private val auth = AuthRepository(ctx)
    private val settings = SettingsRepository(ctx)
    private val connections = mutableListOf<WsConnection>()

    @After
    fun close() {
        connections.forEach { it.machine.emit(ConnEvent.Stop); it.scope.cancel() }
        db.close()
    }

    private val api: SyncApi = Retrofit.Builder().baseUrl(PhantomCore.baseUrl).client(OkHttpClient())
        .addConverterFactory(Json { ignoreUnknownKeys = true; encodeDefaults = true }.asConverterFactory("application/json".toMediaType()))
        .build().create(SyncApi::class.java)

    /** The WebSocket stack as Hilt wires it, with the tunnel selector idle (direct). */
    private fun wsManager(): WsManager = testWsStack(ctx, auth, settings).also { connections += it.second }.first

    /** Runs the main looper (view-model delays included) until [done] holds, letting network threads answer. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            Thread.sleep(20)
        }
    }

    private fun PDSetupViewModel.enter(pin: String, onComplete: () -> Unit = {}) {
        pin.forEach { onDigit(it.digitToInt(), onComplete) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    private fun ChangePinViewModel.enter(pin: String) {
        pin.forEach { onDigit(it.digitToInt()) }
        until { !state.value.busy && !state.value.committing }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    @Test
    fun newUserGoesFromInviteEntryThroughSetupAndPinsToARegisteredAccount() {
        val invite = InviteEntryViewModel(ctx, api, auth)
        // WelcomeScreen's network badge needs the Hilt application, so the flow starts at invite entry.
        var screen by mutableStateOf("invite_entry")
        rule.setContent { PhantomTheme { InviteEntryScreen(onBack = {}, onVerified = { screen = "setup" }, viewModel = invite) } }

        invite.onCodeChange("987654321")
        invite.verify { screen = "setup" }
        until { invite.state.value.error != null }
        rule.onNodeWithText("Invalid invite code").assertExists()
        invite.onCodeChange("123456789")
        invite.verify { screen = "setup" }
        until { screen == "setup" }

        val setup = SetupViewModel(KeyGenerator(auth, db.signalDao()), auth)
        var proceeded = false
        setup.onNicknameChange("a")
        setup.prepareAndProceed { proceeded = true }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(proceeded)
        setup.onNicknameChange("alice")
        setup.prepareAndProceed { proceeded = true }
        until { proceeded }

        val session = SessionState()
        val pd = PDSetupViewModel(PinManager(PinCrypto(), auth), settings, auth, api, wsManager(), session)
        pd.enter("1111")
        pd.enter("1112")
        assertEquals("PINs don't match", pd.state.value.error)
        var registered = false
        listOf("1111", "2222", "3333").forEach { pin -> pd.enter(pin); pd.enter(pin) { registered = true } }
        until { registered }

        assertTrue(AuthRepository(ctx).authToken!!.isNotEmpty())
        // The first session is the primary one (Change PIN and group chats shown), not LOCKED.
        assertEquals(AppMode.PRIMARY, session.appMode.value)
        // The account took the verified invite: the server now reports it used.
        assertEquals("used", runBlocking { api.verifyInvite(VerifyInviteRequest("PH-123456789")) }.status)
    }

    @Test
    fun allTwelveSeedWordFieldsTakeTheirShareOfTheRowAndTakeTyping() {
        val backups = BackupManager(ctx, BackupCrypto(), auth, settings, db.contactDao(), db.groupDao(), db.signalDao(), db.messageDao(), db.groupMessageDao(), db.chatDao())
        val vm = SeedPhraseViewModel(ctx, backups)
        rule.setContent { PhantomTheme { SeedPhraseScreen(onBack = {}, onRestored = {}, viewModel = vm) } }
        val fields = rule.onAllNodes(hasSetTextAction())
        assertEquals(12, fields.fetchSemanticsNodes().count { it.size.width > 0 })
        repeat(12) { fields[it].performTextInput("w$it") }
        assertEquals(List(12) { "w$it" }, vm.state.value.words)
    }

    @Test
    fun changePinReplacesThePrimaryPin() {
        PinManager(PinCrypto(), auth).setupPins("1111", "2222", "3333")
        val vm = ChangePinViewModel(PinManager(PinCrypto(), auth))
        vm.enter("1111")
        assertEquals(ChangePinViewModel.Stage.NEW_PRIMARY, vm.state.value.stage)
        listOf("4444", "5555", "6666").forEach { vm.enter(it); vm.enter(it) }
        assertEquals(ChangePinViewModel.Stage.DONE, vm.state.value.stage)

        val fresh = PinManager(PinCrypto(), auth)
        assertEquals(PinRole.PRIMARY, fresh.verifyPin("4444"))
        assertNull(fresh.verifyPin("1111"))
    }
}
