package org.evvato.sync.crypto.pin

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import org.evvato.sync.crypto.group.GroupKeyStore
import org.evvato.sync.crypto.pin.PinManager.PinRole
import org.evvato.sync.data.local.SyncDatabase
import org.evvato.sync.data.repository.AppMode
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.SessionState
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.data.repository.StorageKeyRepository
import org.evvato.sync.ui.screens.lock.LockScreenViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, SyncDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    private fun pinManager() = PinManager(PinCrypto(), AuthRepository(context))

    @Test
    fun eachPinUnlocksItsRoleAndAWrongPinNone() {
        val pins = pinManager()
        assertFalse(pins.isSetUp())
        pins.setupPins("1111", "2222", "3333")
        // A second instance reads what the first committed to the encrypted store.
        val fresh = pinManager()
        assertTrue(fresh.isSetUp())
        assertEquals(PinRole.PRIMARY, fresh.verifyPin("1111"))
        assertEquals(PinRole.GUEST, fresh.verifyPin("2222"))
        assertEquals(PinRole.DURESS, fresh.verifyPin("3333"))
        assertNull(fresh.verifyPin("4444"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun duplicatePinsAreRefused() {
        pinManager().setupPins("1111", "1111", "3333")
    }

    @Test
    fun lockScreenCoolsDownAfterTheSecondWrongPinAndUnlocksByRole() {
        val auth = AuthRepository(context)
        val settings = SettingsRepository(context)
        val session = SessionState()
        val wiper = DuressWiper(
            context, db.signalDao(), db.contactDao(), db.hiddenContactDao(), db.hiddenGroupDao(), db.chatDao(),
            db.messageDao(), db.groupDao(), db.groupMessageDao(), GroupKeyStore(db.signalDao()), auth,
            StorageKeyRepository(context, auth), settings,
        )
        PinManager(PinCrypto(), auth).setupPins("1111", "2222", "3333")
        fun lockScreen() = LockScreenViewModel(PinManager(PinCrypto(), auth), wiper, settings, session)
        fun LockScreenViewModel.enter(pin: String) = pin.forEach { onDigit(it.digitToInt()) {} }

        val vm = lockScreen()
        vm.enter("9999")
        assertEquals(0, vm.state.value.cooldownSeconds)
        vm.enter("9999")
        assertEquals(30, vm.state.value.cooldownSeconds)
        vm.enter("1")
        assertEquals("", vm.state.value.pin)
        // The count survives a restart of the screen.
        assertEquals(2, lockScreen().state.value.attempts)

        lockScreen().enter("2222")
        assertEquals(AppMode.GUEST, session.appMode.value)
        lockScreen().enter("1111")
        assertEquals(AppMode.PRIMARY, session.appMode.value)
    }
}
