package org.evvato.sync.network.ws

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.InetSocketAddress
import java.net.Proxy
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.DohResolver
import org.evvato.sync.network.NetworkMonitor
import org.evvato.sync.network.ProxyProvider
import org.evvato.sync.network.router.TunnelSelector
import org.evvato.sync.network.router.TunnelSelectorState
import org.evvato.sync.network.ws.fsm.CloseCause
import org.evvato.sync.network.ws.fsm.ConnEffects
import org.evvato.sync.network.ws.fsm.ConnEvent
import org.evvato.sync.network.ws.fsm.ConnState
import org.evvato.sync.network.ws.fsm.ConnStateMachine
import org.evvato.sync.network.ws.fsm.DeadlineKind
import org.evvato.sync.network.ws.fsm.SocketRef
import org.evvato.sync.network.ws.fsm.allSockets
import org.evvato.sync.telemetry.NetworkObserver
import org.json.JSONObject

/**
 * Owns the OkHttp WebSocket and carries out the effects of the connection state machine
 * ([ConnStateMachine]): open the socket through the tunnel or the user's proxy with DoH DNS, send
 * the auth frame, arm deadlines, keep the link alive and schedule reconnects.
 *
 * The socket lives at `/ws` under the API base URL (`PhantomCore.baseUrl`, http→ws, https→wss).
 * Inbound frames of the live socket go to the [WsRouter] bound by [WsManager].
 */
@Singleton
class WsConnection @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authRepository: AuthRepository,
    private val proxyProvider: ProxyProvider,
    private val networkMonitor: NetworkMonitor,
    private val lastActive: LastActiveTracker,
    private val networkObserver: NetworkObserver,
    private val tunnelSelector: TunnelSelector,
    private val dohResolver: DohResolver,
) : ConnEffects {

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val machine = ConnStateMachine(this, scope).also { it.start() }

    /** Set by [WsManager]; receives the live socket's frames and the Disconnected/SessionStolen events. */
    @Volatile
    internal var router: WsRouter? = null

    internal val nextRetryAtMs = MutableStateFlow<Long?>(null)
    internal val offlineGapMs = MutableStateFlow<Long?>(null)

    private val strategy = ReconnectStrategy()
    private var keepaliveJob: Job? = null

    private val client: OkHttpClient by lazy { OkHttpClient.Builder().dns(dohResolver).build() }

    private val wsUrl: String
        get() = PhantomCore.baseUrl.replaceFirst(Regex("^http"), "ws").trimEnd('/') + "/ws"

    /** One OkHttp WebSocket; [rotation] marks the second socket of a session rotation. */
    private class Sock(val rotation: Boolean) : SocketRef {
        @Volatile var ws: WebSocket? = null
    }

    private fun now() = System.currentTimeMillis()

    val isConnected: Boolean get() = machine.state.value.isConnected

    val isConnecting: Boolean
        get() = machine.state.value.let {
            it is ConnState.WaitingTunnel || it is ConnState.Connecting || it is ConnState.Authenticating
        }

    val isRotating: Boolean get() = machine.state.value is ConnState.Rotating

    fun heartbeatSnapshot(): Any = machine.state.value

    fun onProxyChanged() = machine.emit(ConnEvent.ProxyChanged(now()))

    fun onNetworkChanged(online: Boolean) =
        machine.emit(if (online) ConnEvent.NetworkOnline(now()) else ConnEvent.NetworkOffline(now()))

    /** Starts a connection attempt when a token is stored. */
    internal fun connect() = machine.emit(ConnEvent.Connect(authRepository.authToken != null, now()))

    /** Sends [text] on the live socket; false when there is none or the write is refused. */
    internal fun send(text: String): Boolean {
        val s = when (val st = machine.state.value) {
            is ConnState.Connected -> st.socket
            is ConnState.Rotating -> st.oldSocket
            else -> null
        } as? Sock ?: return false
        return s.ws?.send(text) == true
    }

    private fun isLive(s: Sock) = s in machine.state.value.allSockets()

    private fun listener(s: Sock) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            machine.emit(if (s.rotation) ConnEvent.RotationSocketOpened(s, now()) else ConnEvent.SocketOpened(s, now()))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!isLive(s)) return
            lastActive.touch()
            router?.handleTextMessage(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (!isLive(s)) return
            lastActive.touch()
            router?.handleBinaryMessage(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.i(TAG, "socket closed code=$code")
            val cause = when (code) {
                1000 -> CloseCause.NormalClose
                1008 -> CloseCause.ServerRejectTerminal(reason)
                else -> CloseCause.TransportFailure(FailureReason.NetworkError)
            }
            machine.emit(ConnEvent.CloseObserved(s, cause, now()))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "socket failure: ${t.javaClass.simpleName}")
            if (isLive(s)) tunnelSelector.onWebSocketBroken()
            machine.emit(ConnEvent.CloseObserved(s, CloseCause.TransportFailure(classifyFailure(t)), now()))
        }
    }

    private fun open(rotation: Boolean) {
        val tunnel = tunnelSelector.state.value
        val proxy = if (tunnel is TunnelSelectorState.Active && tunnel.socksPort != null) {
            Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", tunnel.socksPort))
        } else proxyProvider.proxy
        // The gap is read before this socket's first frame touches the tracker.
        offlineGapMs.value = lastActive.gapMillis()?.takeIf { it > LastActiveTracker.OFFLINE_BANNER_THRESHOLD_MS }
        val s = Sock(rotation)
        s.ws = client.newBuilder().proxy(proxy).build()
            .newWebSocket(Request.Builder().url(wsUrl).build(), listener(s))
    }

    // ── ConnEffects ─────────────────────────────────────────────────────────

    override fun openSocket(scope: CoroutineScope) = open(rotation = false)

    override fun sendAuth(socket: SocketRef) {
        (socket as Sock).ws?.send(JSONObject().put("type", "auth").put("token", authRepository.authToken).toString())
    }

    override fun sendRotationAuth(socket: SocketRef) = sendAuth(socket)

    override fun armDeadline(scope: CoroutineScope, kind: DeadlineKind, sinceMs: Long, delayMs: Long) {
        scope.launch {
            delay(sinceMs + delayMs - now())
            machine.emit(ConnEvent.Deadline(kind, sinceMs, now()))
        }
    }

    override fun scheduleWatchdog(delayMs: Long) {
        scope.launch {
            delay(delayMs)
            machine.emit(ConnEvent.LivenessCheck(now()))
        }
    }

    override fun startKeepalive(scope: CoroutineScope) {
        keepaliveJob?.cancel()
        keepaliveJob = scope.launch {
            while (isActive) {
                delay(KEEPALIVE_MS)
                send(PING)
                machine.emit(ConnEvent.LivenessCheck(now()))
            }
        }
    }

    override fun probePing(socket: SocketRef) {
        (socket as Sock).ws?.send(PING)
    }

    override fun closeSocket(socket: SocketRef, code: Int, reason: String) {
        (socket as Sock).ws?.close(code, reason)
    }

    override fun cancelSocket(socket: SocketRef) {
        (socket as Sock).ws?.cancel()
    }

    override fun scheduleReconnect(scope: CoroutineScope, attempt: Int, cause: CloseCause) {
        // The machine sets ReconnectScheduled before running this effect; its stamp keys the deadline.
        val sinceMs = (machine.state.value as? ConnState.ReconnectScheduled)?.sinceMs ?: return
        val retryAt = now() + strategy.nextDelayMs(attempt, cause.failureReason)
        nextRetryAtMs.value = retryAt
        armDeadline(scope, DeadlineKind.RECONNECT, sinceMs, retryAt - sinceMs)
    }

    override fun awaitNetworkOnline(scope: CoroutineScope) {
        scope.launch {
            networkMonitor.isOnline.first { it }
            machine.emit(ConnEvent.NetworkOnline(now()))
        }
    }

    /**
     * Ready when the selector has an active tunnel, an outside VPN carries the traffic, or the
     * selector is not running (direct).
     */
    override fun startTunnelWait(scope: CoroutineScope) {
        scope.launch {
            tunnelSelector.state.first {
                it is TunnelSelectorState.Active || it is TunnelSelectorState.ExternalVpnActive ||
                    it is TunnelSelectorState.Idle
            }
            nextRetryAtMs.value = null
            machine.emit(ConnEvent.TunnelReady(now()))
        }
    }

    override fun startRotationOverlap(scope: CoroutineScope) = open(rotation = true)

    override fun emitDisconnected() {
        router?.emit(WsEvent.Disconnected)
    }

    override fun emitSessionStolen() {
        router?.emit(WsEvent.SessionStolen)
    }

    companion object {
        private const val TAG = "WsConnection"
        private const val KEEPALIVE_MS = 25_000L
        private const val PING = """{"type":"ping"}"""
    }
}
