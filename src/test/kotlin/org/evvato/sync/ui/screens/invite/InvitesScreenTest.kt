package org.evvato.sync.ui.screens.invite

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.evvato.sync.data.local.SyncDatabase
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.InviteRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.PreKeyDto
import org.evvato.sync.network.api.dto.RegisterRequest
import org.evvato.sync.network.ws.WsConnection
import org.evvato.sync.network.ws.fsm.ConnEvent
import org.evvato.sync.network.ws.testWsStack
import org.evvato.sync.server.StandInServer
import org.evvato.sync.ui.componentActivityRegistered
import org.evvato.sync.ui.theme.PhantomTheme
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit

/** The invites screen and its view model against the server stand-in, with an in-memory database. */
@RunWith(RobolectricTestRunner::class)
class InvitesScreenTest {
    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun start() {
            server = StandInServer(0, listOf("PH-111111111", "PH-222222222", "PH-333333333")).apply { start() }
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(componentActivityRegistered()).around(rule)

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(ctx, SyncDatabase::class.java).allowMainThreadQueries().build()
    private val settings = SettingsRepository(ctx)
    private val connections = mutableListOf<WsConnection>()
    private val requested: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @After
    fun close() {
        connections.forEach { it.machine.emit(ConnEvent.Stop); it.scope.cancel() }
        db.close()
    }

    /** SyncApi as the app builds it, with the user's Bearer token; every path asked for is recorded. */
    private fun api(token: String?): SyncApi {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val req = chain.request()
            requested += req.url.encodedPath
            chain.proceed(if (token == null) req else req.newBuilder().header("Authorization", "Bearer $token").build())
        }.build()
        val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }
        return Retrofit.Builder().baseUrl("http://127.0.0.1:${server.listeningPort}/").client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build().create(SyncApi::class.java)
    }

    private fun register(code: String, nickname: String) = runBlocking {
        api(null).register(
            RegisterRequest(
                code = code, nickname = nickname, identityKey = "ik-$nickname", signedPreKey = "spk",
                signedPreKeySignature = "sig", signedPreKeyId = 1, preKeys = listOf(PreKeyDto(1, "pk")),
                registrationId = 7,
            )
        )
    }

    private fun viewModel(token: String): InvitesViewModel {
        val (ws, connection) = testWsStack(ctx, AuthRepository(ctx), settings)
        connections += connection
        val api = api(token)
        return InvitesViewModel(
            ctx, api, InviteRepository(db.inviteDao()),
            ContactRepository(ctx, db.contactDao(), db.hiddenContactDao(), api), settings, ws,
        )
    }

    /** Runs the main looper until [done] holds, letting the server's threads answer. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun generatingAnInviteShowsTheNewCode() {
        val alice = register("PH-111111111", "alice")
        val vm = viewModel(alice.authToken)
        rule.setContent { PhantomTheme { InvitesScreen(rememberNavController(), vm) } }

        rule.onNodeWithText("Generate Invite").performClick()
        until { vm.generatedCode.value != null }
        rule.waitForIdle()
        assertTrue(rule.onAllNodesWithText(vm.generatedCode.value!!).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun aShortCodeIsRefusedUnsentAndAFullCodeAddsTheInviterOnBothSides() {
        val bob = register("PH-222222222", "bob")
        val carol = register("PH-333333333", "carol")
        val code = runBlocking { api(bob.authToken).generateInvite() }.code
        val vm = viewModel(carol.authToken)

        vm.onRedeemCodeChange("12345")
        vm.redeemInvite()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(vm.isRedeeming.value)
        assertEquals("12345", vm.redeemCode.value)
        assertTrue(requested.toList().none { it.endsWith("/redeem") })

        vm.onRedeemCodeChange(code)
        vm.redeemInvite()
        until { vm.redeemSuccess.value != null }
        assertEquals("bob", vm.redeemSuccess.value)
        assertEquals("bob", runBlocking { db.contactDao().getById(bob.userId) }?.nickname)
        val bobsContacts = runBlocking { api(bob.authToken).getRelatedContacts() }.contacts
        assertTrue(bobsContacts.any { it.id == carol.userId })
    }
}
