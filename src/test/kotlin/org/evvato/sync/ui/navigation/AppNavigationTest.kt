package org.evvato.sync.ui.navigation

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.evvato.sync.MainActivity
import org.evvato.sync.R
import org.evvato.sync.SyncApplication
import org.evvato.sync.crypto.pin.PinCrypto
import org.evvato.sync.crypto.pin.PinManager
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.data.repository.messaging.StandInServerRule
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * MainActivity's navigation for a registered user with PINs set: lock screen first, the main shell
 * after the primary PIN, its tabs, and every route NavGraph registers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SyncApplication::class)
class AppNavigationTest {
    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
    }

    @get:Rule val rule = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** Registered, onboarded, PINs 1234 / 5678 / 9012; MainActivity started, unlocked to the shell. */
    private fun unlockedShell(): ActivityScenario<MainActivity> {
        val auth = AuthRepository(ctx)
        auth.authToken = "token"
        runBlocking {
            SettingsRepository(ctx).setOnboardingDone(true)
            SettingsRepository(ctx).setPinSetupDone(true)
        }
        PinManager(PinCrypto(), auth).setupPins("1234", "5678", "9012")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText(ctx.getString(R.string.enter_pin)).assertExists()
        "1234".forEach { rule.onNodeWithText(it.toString()).performClick() }
        // The lock screen unlocks 300 ms after the last digit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        rule.waitForIdle()
        assertEquals(Routes.CHAT_LIST, route(scenario))
        return scenario
    }

    private fun route(scenario: ActivityScenario<MainActivity>): String? {
        var r: String? = null
        scenario.onActivity { r = it.navController?.currentDestination?.route }
        return r
    }

    @Test
    fun registeredUserStartsLockedAndEveryTabOfTheShellOpens() {
        unlockedShell()
        listOf(
            R.string.tab_calls to R.string.calls_title,
            R.string.tab_contacts to R.string.search_contacts,
            R.string.tab_groups to R.string.search_groups,
            R.string.tab_settings to R.string.create_backup,
            R.string.tab_chats to R.string.search_chats,
        ).forEach { (tab, shown) ->
            rule.onAllNodesWithText(ctx.getString(tab)).onLast().performClick()
            rule.waitForIdle()
            rule.onAllNodesWithText(ctx.getString(shown), substring = true).onFirst().assertExists()
        }
    }

    // Instrumented, MainActivity reads the clock that idleFor moves.
    @Test @Config(instrumentedPackages = ["org.evvato.sync.MainActivity"])
    fun aQuickReturnFromAPickerKeepsTheShellButGoingHomeFromItLocks() {
        val scenario = unlockedShell()
        fun visitSettings(minutes: Long) {
            scenario.onActivity { it.startActivity(Intent(Settings.ACTION_SETTINGS)) }
            scenario.moveToState(Lifecycle.State.CREATED)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(minutes * 60 + 1))
            scenario.moveToState(Lifecycle.State.RESUMED)
            rule.waitForIdle()
        }
        visitSettings(0)
        assertEquals(Routes.CHAT_LIST, route(scenario))
        visitSettings(2)
        assertEquals("lock", route(scenario))
    }

    @Test
    fun everyRouteOpensItsScreen() {
        val scenario = unlockedShell()
        listOf(
            Routes.dialog("c1") to Routes.DIALOG,
            Routes.groupDialog("g1") to Routes.GROUP_DIALOG,
            Routes.contactEdit("c1") to Routes.CONTACT_EDIT,
            Routes.groupInfo("g1") to Routes.GROUP_INFO,
            Routes.groupAddMember("g1") to Routes.GROUP_ADD_MEMBER,
            Routes.FORWARD_PICKER to Routes.FORWARD_PICKER,
            Routes.DIAGNOSTICS to Routes.DIAGNOSTICS,
            Routes.CREATE_BACKUP to Routes.CREATE_BACKUP,
            Routes.CHANGE_PIN to Routes.CHANGE_PIN,
            Routes.DONATION to Routes.DONATION,
            Routes.compass(1.5, 2.5) to Routes.COMPASS,
            Routes.INVITES to Routes.INVITES,
            Routes.GROUP_CREATE to Routes.GROUP_CREATE,
            Routes.PD_MANUAL to Routes.PD_MANUAL,
            "incoming_call/c1" to "incoming_call/{contactId}",
        ).forEach { (target, pattern) ->
            scenario.onActivity { it.navController!!.navigate(target) }
            rule.waitForIdle()
            assertEquals(target, pattern, route(scenario))
        }
    }
}
