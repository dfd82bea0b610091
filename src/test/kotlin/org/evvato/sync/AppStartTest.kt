package org.evvato.sync

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.messaging.StandInServerRule
import org.evvato.sync.data.repository.messaging.TestDevice
import org.evvato.sync.data.repository.messaging.until
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as it starts: SyncApplication's graph and workers, then MainActivity's first screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SyncApplication::class)
class AppStartTest {
    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallBuildsTheGraphSchedulesTheWorkersAndShowsWelcome() {
        val app = ApplicationProvider.getApplicationContext<SyncApplication>()
        // Injected by the component in Hilt_SyncApplication.onCreate.
        app.messagePipeline.toString()
        listOf("signed_pre_key_rotation", "outbox-periodic").forEach {
            assertEquals(it, 1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(it).get().size)
        }
        rule.onNodeWithText(app.getString(R.string.create_account)).assertExists()
    }

    @Test
    fun theAppsSocketAuthenticatesWithOnlyTheBaseUrlSet() {
        val app = ApplicationProvider.getApplicationContext<SyncApplication>()
        val account = TestDevice("account", CoroutineScope(Dispatchers.IO)).apply { register("PH-123456789") }
        AuthRepository(app).authToken = account.auth.authToken
        // The graph's tunnel selector probes the direct tier with the socket's own URL before the socket opens.
        app.wsManagerForKillSwitch.connect()
        until("the app's socket authenticated") { app.wsManagerForKillSwitch.isConnected() }
    }

    @Test
    fun tappingRuOnWelcomeShowsWelcomeInRussian() {
        // The start destination waits for the settings store.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("RU").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("RU").performClick()
        rule.onNodeWithText("Создать аккаунт").assertExists()
        rule.onNodeWithText("У меня уже есть аккаунт").assertExists()
    }
}
