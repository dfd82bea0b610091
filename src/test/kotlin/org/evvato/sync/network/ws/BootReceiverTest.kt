package org.evvato.sync.network.ws

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.evvato.sync.SyncApplication
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.data.repository.messaging.StandInServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** BOOT_COMPLETED through the manifest's receiver starts the WS service only with "boot start" on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SyncApplication::class)
class BootReceiverTest {
    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
    }

    @Test
    fun bootStartsTheServiceOnlyWhenTheSettingIsOn() {
        val app = ApplicationProvider.getApplicationContext<SyncApplication>()
        val shadow = shadowOf(app)
        fun boot(): Intent? {
            shadow.clearStartedServices()
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            return shadow.nextStartedService
        }
        assertNull(boot())
        runBlocking { SettingsRepository(app).setBootStart(true) }
        assertEquals(PhantomWsService::class.java.name, boot()?.component?.className)
    }
}
