package org.evvato.sync.network.ws

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import org.evvato.sync.network.NetworkMonitor
import org.evvato.sync.network.router.TunnelSelector
import org.evvato.sync.network.router.TunnelSelectorState
import org.evvato.sync.network.ws.fsm.ConnEvent
import org.evvato.sync.network.ws.fsm.ConnState
import org.json.JSONObject

/**
 * The app's WebSocket link: commands go to the connection state machine that [WsConnection]
 * runs, inbound frames come out of [WsRouter] as [events], and the UI reads the link state flows.
 */
@Singleton
class WsManager @Inject constructor(
    private val connection: WsConnection,
    private val router: WsRouter,
    private val signaling: WsSignalingChannel,
    private val tunnelSelector: TunnelSelector,
    private val networkMonitor: NetworkMonitor,
) : WsRouter.Callbacks {

    /** A server ack of a sent 1:1 or group message. */
    data class Ack(val clientMsgId: String?, val serverSeq: Long?)

    init {
        connection.router = router
        router.bind(this)
        signaling.startProxyWatch()
        signaling.startNetworkWatch()
        signaling.startHeartbeatLogger()
    }

    private val machine get() = connection.machine

    private fun now() = System.currentTimeMillis()

    val connected: StateFlow<Boolean> = machine.connected
    val sessionStolen: StateFlow<Boolean> = machine.sessionStolen

    val tunnelDown: StateFlow<Boolean> = tunnelSelector.state
        .map { it is TunnelSelectorState.AllTiersExhausted }
        .stateIn(connection.scope, SharingStarted.Eagerly, false)

    val noInternet: StateFlow<Boolean> = networkMonitor.isOnline
        .map { !it }
        .stateIn(connection.scope, SharingStarted.Eagerly, !networkMonitor.isOnline.value)

    val exactAlarmMissing: StateFlow<Boolean> = WsWatchdogReceiver.usingInexactFallback
    val nextRetryAtMs: StateFlow<Long?> = connection.nextRetryAtMs.asStateFlow()
    val offlineGapMs: StateFlow<Long?> = connection.offlineGapMs.asStateFlow()

    val events: SharedFlow<WsEvent> = router.events
    val relayFrames: SharedFlow<JsonObject> = router.relayFrames

    val acks: Flow<Ack> = events.mapNotNull {
        when (it) {
            is WsEvent.MessageSent -> Ack(it.clientMsgId, it.messageId)
            is WsEvent.GroupMessageSent -> Ack(it.clientMsgId, it.messageId)
            else -> null
        }
    }

    fun connect() = connection.connect()

    fun userActionReconnect() {
        tunnelSelector.onUserReconnect()
        machine.emit(ConnEvent.UserReconnect(now()))
    }

    suspend fun awaitConnect(timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs) { connected.first { it } } != null

    fun isConnected(): Boolean = connected.value

    fun probeForeground() = machine.emit(ConnEvent.ForegroundProbe(now()))

    /** Drops the live socket and dials again through a freshly awaited tunnel. */
    fun forceReconnect(reason: String) {
        Log.i(TAG, "forceReconnect: $reason")
        machine.emit(ConnEvent.ProxyChanged(now()))
    }

    fun reclaimSession() = machine.emit(ConnEvent.ReclaimSession(now()))

    fun clearOfflineGap() {
        connection.offlineGapMs.value = null
    }

    /** Sends `{"type": type, ...data}`; null values are left out. False when the socket is not open. */
    fun send(type: String, data: Map<String, Any?>): Boolean {
        val frame = JSONObject().put("type", type)
        data.forEach { (k, v) -> if (v != null) frame.put(k, JSONObject.wrap(v)) }
        return sendRaw(frame.toString())
    }

    fun sendJson(frame: JsonObject): Boolean = sendRaw(frame.toString())

    // ── WsRouter.Callbacks ──────────────────────────────────────────────────

    override fun isRotating(): Boolean = signaling.isRotating()

    override fun onAuthOk() {
        tunnelSelector.onWebSocketEstablished()
        machine.emit(
            if (machine.state.value is ConnState.Rotating) ConnEvent.RotationAuthOk(now())
            else ConnEvent.AuthOk(now())
        )
        // WsRouter publishes AuthOk next: the transition takes effect first, so a frame sent in
        // reaction to it (PresenceTracker's announce) finds the socket Connected.
        runBlocking { withTimeoutOrNull(2_000) { machine.state.first { it !is ConnState.Authenticating } } }
    }

    override fun onSessionStolen() = machine.emit(ConnEvent.SessionStolen(now()))

    override fun onIncomingFrame() = machine.emit(ConnEvent.InboundFrame(now()))

    override fun sendRaw(text: String): Boolean = connection.send(text)

    companion object {
        private const val TAG = "WsManager"
    }
}
