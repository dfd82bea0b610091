package org.evvato.sync.data.repository.messaging

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.evvato.sync.R
import org.evvato.sync.call.CallManager
import org.evvato.sync.call.CallManager.CallState
import org.evvato.sync.call.CallManagerEntryPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Call signalling between two devices' whole stacks over the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CallSignalingTest.App::class)
class CallSignalingTest {
    /** The app's Hilt component, as far as CallActionReceiver reaches into it. */
    class App : Application(), GeneratedComponentManager<Any> {
        lateinit var calls: CallManager
        override fun generatedComponent(): Any =
            object : CallManagerEntryPoint, GeneratedComponent { override fun callManager() = calls }
    }

    private val app = ApplicationProvider.getApplicationContext<App>()
    private val server = standInServer()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val devices = mutableListOf<TestDevice>()
    private val alice = device("alice")
    private val bob = device("bob")

    private fun device(name: String) = TestDevice(name, scope).apply {
        register(if (devices.isEmpty()) "PH-123456789" else runBlocking { devices[0].api.generateInvite().code })
        connect()
        devices += this
    }

    init {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.stop()
        devices.forEach { it.db.close() }
    }

    private val TestDevice.state get() = calls.callInfo.value.state

    private fun callUntilActive(caller: TestDevice, callee: TestDevice) {
        caller.calls.startCall(callee.userId, "")
        until("ringing") { callee.state == CallState.INCOMING }
        callee.calls.acceptCall()
        until("active at the caller") { caller.state == CallState.ACTIVE }
        until("active at the callee") { callee.state == CallState.ACTIVE }
    }

    @Test
    fun placedCallReachesThePeerEncryptedAndItsAnswerMakesItActive() {
        alice.calls.startCall(bob.userId, "", isVideo = true)
        // Only the encrypted call_signal goes between the two; bob rings only once he decrypted it.
        until("ringing") { bob.state == CallState.INCOMING }
        assertEquals(CallState.OUTGOING, alice.state)
        assertEquals(alice.userId, bob.calls.callInfo.value.remoteUserId)
        assertTrue(bob.calls.callInfo.value.isVideo)
        bob.calls.acceptCall()
        until("active at the caller") { alice.state == CallState.ACTIVE }
        assertEquals(CallState.ACTIVE, bob.state)
    }

    @Test
    fun hangupFromEitherSideEndsTheCallAndBothSidesListIt() {
        for ((round, hangsUp) in listOf(alice, bob).withIndex()) {
            callUntilActive(alice, bob)
            hangsUp.calls.endCall()
            until("ended at both") { alice.state != CallState.ACTIVE && bob.state != CallState.ACTIVE }
            for (d in listOf(alice, bob)) until("call row ${round + 1}") {
                d.db.messageActionDao().observeAllCalls().first().size == round + 1
            }
        }
        // The side that hangs up writes its row; the peer's comes from the call-event message.
        val aliceRows = runBlocking { alice.db.messageActionDao().observeAllCalls().first() }
        val bobRows = runBlocking { bob.db.messageActionDao().observeAllCalls().first() }
        assertEquals(listOf("outgoing", "outgoing"), aliceRows.map { it.callDirection })
        assertEquals(listOf("incoming", "incoming"), bobRows.map { it.callDirection })
        assertEquals(setOf("answered"), (aliceRows + bobRows).map { it.callStatus }.toSet())
    }

    @Test
    fun offerWhileInACallGetsTheBusyReply() {
        callUntilActive(alice, bob)
        val carol = device("carol")
        carol.calls.startCall(bob.userId, "")
        until("carol's call refused") { carol.state == CallState.ENDED }
        // Ended by the peer's hangup, not by an error of its own.
        assertNull(carol.calls.callInfo.value.error)
        assertEquals(CallState.ACTIVE, bob.state)
        assertEquals(alice.userId, bob.calls.callInfo.value.remoteUserId)
    }

    @Test
    fun declineFromTheNotificationEndsTheCall() {
        app.calls = bob.calls
        alice.calls.startCall(bob.userId, "")
        until("ringing") { bob.state == CallState.INCOMING }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        until("notification") { nm.allNotifications.isNotEmpty() }
        nm.allNotifications.single().actions.single { it.title == app.getString(R.string.call_decline) }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CallState.ENDED, bob.state)
        assertTrue(nm.allNotifications.isEmpty())
        until("ended at the caller") { alice.state == CallState.ENDED }
    }
}
