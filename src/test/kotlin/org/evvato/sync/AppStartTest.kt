package org.evvato.sync

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.util.Base64
import org.evvato.sync.data.repository.messaging.StandInServerRule
import org.evvato.sync.data.repository.messaging.until
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.whispersystems.curve25519.Curve25519

/** The app as it starts: SyncApplication's graph and workers, then MainActivity's first screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SyncApplication::class)
class AppStartTest {
    companion object {
        @ClassRule @JvmField val server = StandInServerRule()

        // The owner key anonymous telemetry is sealed to, set before the application starts.
        init {
            val owner = Curve25519.getInstance(Curve25519.BEST).generateKeyPair()
            System.setProperty("sync.telemetry.ownerPubkey", Base64.getEncoder().encodeToString(owner.publicKey))
        }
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
    fun anonymousTelemetryStartedWithTheAppIsAcceptedByTheServer() {
        // The app's debug HTTP log (PathOnlyLoggingInterceptor) names each call's status.
        until("telemetry accepted") {
            ShadowLog.getLogsForTag("HTTP").any { it.msg.startsWith("POST /api/telemetry/blob -> 200") }
        }
    }
}
