package org.evvato.sync.ui.screens.settings.diagnostics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.Socket
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.evvato.sync.data.diagnostics.DiagnosticsCollector
import org.evvato.sync.data.diagnostics.DiagnosticsSnapshot
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.byedpi.ByeDpiProxy

@HiltViewModel
class DiagnosticsViewModel @Inject constructor(
    private val collector: DiagnosticsCollector,
    private val api: SyncApi,
    private val settings: SettingsRepository,
) : ViewModel() {

    sealed interface ByeDpiState {
        data object Idle : ByeDpiState
        data object Starting : ByeDpiState
        data object Ok : ByeDpiState
        data class Error(val message: String) : ByeDpiState
    }

    private val _byeDpiState = MutableStateFlow<ByeDpiState>(ByeDpiState.Idle)
    val byeDpiState: StateFlow<ByeDpiState> = _byeDpiState.asStateFlow()

    // Kept while the proxy runs so that stopProxy targets exactly the
    // proxy started here.
    internal var byeDpiProxy: ByeDpiProxy? = null
    /**
     * -1 marks "no socket"; stop paths check it together with byeDpiProxy.
     */
    internal var byeDpiFd: Int = -1
    // Set by stopByeDpi while Starting; the start coroutine stops its own proxy when it sees it.
    @Volatile
    private var byeDpiStopRequested = false

    enum class SendState { IDLE, SENDING, SENT, ERROR }

    private val _snapshot = MutableStateFlow<DiagnosticsSnapshot?>(null)
    val snapshot: StateFlow<DiagnosticsSnapshot?> = _snapshot.asStateFlow()

    private val _sendState = MutableStateFlow(SendState.IDLE)
    val sendState: StateFlow<SendState> = _sendState.asStateFlow()

    init { refresh() }

    fun startByeDpi() {
        // Only Idle may start a proxy; Starting, Ok and Error all block a second start, so
        // stopByeDpi must reset to Idle before a retry.
        if (_byeDpiState.value !is ByeDpiState.Idle) return
        _byeDpiState.value = ByeDpiState.Starting
        byeDpiStopRequested = false
        viewModelScope.launch(Dispatchers.IO) {
            val proxy = ByeDpiProxy()
            byeDpiProxy = proxy
            // The probe below connects to the same host and port given here, so both must change
            // together.
            val args = arrayOf("ciadpi", "-i", "127.0.0.1", "-p", "11080", "--split", "3")
            val fd = proxy.createSocket(args)
            if (fd < 0) {
                _byeDpiState.value = ByeDpiState.Error("createSocket failed (fd=$fd)")
                byeDpiProxy = null
                return@launch
            }
            byeDpiFd = fd
            // startProxy runs the proxy until it is stopped, so it gets
            // its own coroutine.
            launch(Dispatchers.IO) { proxy.startProxy(fd) }

            // Give ciadpi a moment to bind, then handshake.
            delay(500)
            // Any connect or read failure, including the 2000 ms read timeout, lands in the
            // failure branch instead of escaping the coroutine.
            val probe = runCatching {
                Socket("127.0.0.1", 11080).use { s ->
                    s.soTimeout = 2000
                    // SOCKS5 greeting: version 5, one method offered, method 0 (no
                    // authentication).
                    s.getOutputStream().write(byteArrayOf(0x05, 0x01, 0x00))
                    s.getOutputStream().flush()
                    // SOCKS5 method-selection reply: VER=0x05, METHOD=0x00
                    // means "no auth, ready".
                    val b0 = s.getInputStream().read()
                    // read() returns -1 at end of stream, so a closed connection shows up as
                    // bad_response(-1,-1) rather than an exception.
                    val b1 = s.getInputStream().read()
                    if (b0 == 0x05 && b1 == 0x00) "ok"
                    else "bad_response($b0,$b1)"
                }
            }

            // A probe failure leaves the proxy coroutine running and the fd kept, so stopByeDpi
            // can still stop it.
            val result = when {
                probe.isFailure -> ByeDpiState.Error(probe.exceptionOrNull()?.message ?: "socket error")
                probe.getOrNull() == "ok" -> ByeDpiState.Ok
                else -> ByeDpiState.Error("SOCKS5 handshake failed: ${probe.getOrNull()}")
            }
            if (byeDpiStopRequested) {
                proxy.stopProxy(fd)
                byeDpiFd = -1
                byeDpiProxy = null
                _byeDpiState.value = ByeDpiState.Idle
            } else {
                _byeDpiState.value = result
            }
        }
    }

    fun stopByeDpi() {
        // While Starting, the start coroutine owns the fields and stops the proxy itself.
        if (_byeDpiState.value is ByeDpiState.Starting) {
            byeDpiStopRequested = true
            return
        }
        // Nothing running: just reset the state so a retry is possible.
        val fd = byeDpiFd
        val proxy = byeDpiProxy
        // Also covers an Error left by a failed createSocket.
        if (fd < 0 || proxy == null) {
            _byeDpiState.value = ByeDpiState.Idle
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            proxy.stopProxy(fd)
            // Fields are cleared only after stopProxy returns, so onCleared in between still sees
            // them.
            byeDpiFd = -1
            byeDpiProxy = null
            _byeDpiState.value = ByeDpiState.Idle
        }
    }

    override fun onCleared() {
        super.onCleared()
        val fd = byeDpiFd
        val proxy = byeDpiProxy
        if (fd >= 0 && proxy != null) {
            // Stop a still running proxy when the ViewModel is destroyed
            // without an explicit stopByeDpi() call.
            proxy.stopProxy(fd)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _snapshot.value = collector.snapshot()
            // A new snapshot has not been sent, so a previous SENT or ERROR no longer applies.
            _sendState.value = SendState.IDLE
        }
    }

    fun send() {
        val snap = _snapshot.value ?: return
        // Ignores taps while a send is in flight; other states may send again.
        if (_sendState.value == SendState.SENDING) return
        _sendState.value = SendState.SENDING
        viewModelScope.launch {
            try {
                api.sendDiagnostics(snap)
                _sendState.value = SendState.SENT
            } catch (e: Exception) {
                _sendState.value = SendState.ERROR
            }
        }
    }
}
