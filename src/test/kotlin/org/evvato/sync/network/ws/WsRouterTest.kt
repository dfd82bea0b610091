package org.evvato.sync.network.ws

import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.coroutines.CoroutineStart
import org.evvato.sync.telemetry.NetworkEvent
import org.evvato.sync.telemetry.NetworkObserver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WsRouterTest {
    private val sent = mutableListOf<String>()
    private var stolen = 0
    private var rotating = false
    private val router = WsRouter(object : NetworkObserver {
        override fun record(event: NetworkEvent) {}
    }).apply {
        bind(object : WsRouter.Callbacks {
            override fun isRotating() = rotating
            override fun onAuthOk() {}
            override fun onSessionStolen() { stolen++ }
            override fun onIncomingFrame() {}
            override fun sendRaw(text: String): Boolean { sent += text; return true }
        })
    }

    @Test
    fun messageFrameArrivesOnceAsIncomingMessage() = runBlocking {
        val events = async(start = CoroutineStart.UNDISPATCHED) { router.events.take(2).toList() }
        val frame = """{"type":"message","id":"42","from":"u1","payload":"cGF5","timestamp":"2026-01-01T00:00:00Z"}"""
        router.handleTextMessage(frame)
        router.handleTextMessage(frame)
        router.handleTextMessage("""{"type":"sent","message_id":43,"client_msg_id":"c1","to":"u1","timestamp":"t"}""")
        yield()
        val got = events.await()
        assertEquals(WsEvent.IncomingMessage(42, "u1", "cGF5", "2026-01-01T00:00:00Z"), got[0])
        assertEquals(WsEvent.MessageSent(43, "c1", "u1", "t"), got[1])
    }

    @Test
    fun pingIsAnsweredAndAnotherLocationStealsTheSessionUnlessRotating() {
        router.handleTextMessage("""{"type":"ping"}""")
        assertEquals(listOf("""{"type":"pong"}"""), sent)

        val displaced = """{"type":"error","message":"Connected from another location"}"""
        rotating = true
        router.handleTextMessage(displaced)
        assertEquals(0, stolen)
        rotating = false
        router.handleTextMessage(displaced)
        assertEquals(1, stolen)
    }
}
