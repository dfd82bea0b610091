package org.evvato.sync.presence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.evvato.sync.core.resilientScope
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.network.ws.WsEvent
import org.evvato.sync.network.ws.WsManager

/**
 * Tracks whether the user is actively using the app and reports it to the
 * server over the websocket.
 *
 * Signal model:
 *  - foreground = ProcessLifecycleOwner is started
 *  - screenUnlocked = false on SCREEN_OFF, true on USER_PRESENT
 *  - presence active = foreground AND screenUnlocked, debounced 2s going
 *    offline.
 *
 * While active: heartbeat presence_update every 55s. On offline: one final
 * presence_update fires and the heartbeat stops.
 */
@Singleton
class PresenceTracker @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val wsManager: WsManager,
) {
    private val scope = resilientScope(Dispatchers.Default, "PresenceTracker")

    private val _foreground = MutableStateFlow(false)
    /**
     * Seeded from the interactive flag because SCREEN_OFF and USER_PRESENT are only seen after
     * registration; a screen that is on but still locked reads as unlocked until the next
     * broadcast.
     */
    private val _screenUnlocked = MutableStateFlow(initialScreenUnlocked())

    // Combine foreground+screen → distinctUntilChanged → publish.
    val isActive: StateFlow<Boolean> = MutableStateFlow(false).also { state ->
        scope.launch {
            // Active only when both hold, e.g. foreground=true with screen off gives false.
            combine(_foreground, _screenUnlocked) { fg, screen -> fg && screen }
                .distinctUntilChanged()
                .collectLatest { state.value = it }
        }
    }.asStateFlow()

    private var heartbeatJob: Job? = null

    /** Wire the platform receivers + lifecycle observer and start the presence collectors. */
    fun init() {
        // Only these two actions drive the screen signal; SCREEN_ON is not listened for, so waking
        // the screen without unlocking keeps it false.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        appContext.registerReceiver(screenReceiver, filter)
        // Lifecycle callbacks set the foreground flag; onStart and onStop map to true and false.
        ProcessLifecycleOwner.get().lifecycle.addObserver(processObserver)

        // Send presence_update + start/stop heartbeat on each transition.
        scope.launch {
            // collectLatest cancels the previous transition body, including its debounce delay,
            // whenever isActive changes.
            isActive.collectLatest { active ->
                // A failure in the transition body must not propagate out of
                // this collector and cancel `resilientScope`; log and survive.
                // Same shape at the ws-reconnect re-announce collector below.
                try {
                    if (active) {
                        sendActive(true)
                        startHeartbeat()
                    } else {
                        stopHeartbeat()
                        // Debounce the offline transition — but only by
                        // re-checking state after the delay.
                        delay(OFFLINE_DEBOUNCE_MS)
                        // The heartbeat is already stopped before the delay, so a flap back to
                        // active within 2s cancels this branch via collectLatest and no offline
                        // update is sent.
                        if (!isActive.value) sendActive(false)
                    }
                } catch (ce: CancellationException) {
                    // Re-throw to preserve structured cancellation.
                    throw ce
                } catch (t: Throwable) {
                    // The deferred storage-recovery signal is re-thrown;
                    // anything else is logged and survived.
                    if (isStorageRecoveryDeferred(t)) throw t
                    Log.e(TAG, "presence transition body threw \u2014 survived", t)
                }
            }
        }

        // Re-announce the current presence on every AuthOk from WsManager.
        scope.launch {
            // collectLatest cancels an unfinished re-announce when a newer event arrives, so only
            // the latest AuthOk is acted on.
            wsManager.events.collectLatest { event ->
                try {
                    if (event is WsEvent.AuthOk) {
                        // After a reconnect the server has no presence for this session, so the
                        // current value is resent even when it is false.
                        sendActive(isActive.value)
                        // The heartbeat is restarted here too, because the reconnect does not pass
                        // through the isActive collector, which only fires on changes.
                        if (isActive.value) startHeartbeat()
                    }
                } catch (ce: CancellationException) {
                    // Re-throw to keep structured cancellation correct.
                    throw ce
                } catch (t: Throwable) {
                    if (isStorageRecoveryDeferred(t)) throw t
                    Log.e(TAG, "ws-reconnect re-announce body threw \u2014 survived", t)
                }
            }
        }
    }

    private fun initialScreenUnlocked(): Boolean {
        // At startup, approximate "unlocked" with the power-manager interactive flag.
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        return pm?.isInteractive == true
    }

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // Any other action leaves the state untouched; the filter only delivers these two.
                Intent.ACTION_SCREEN_OFF -> _screenUnlocked.value = false
                Intent.ACTION_USER_PRESENT -> _screenUnlocked.value = true
            }
        }
    }

    private val processObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) { _foreground.value = true }
        override fun onStop(owner: LifecycleOwner) { _foreground.value = false }
    }

    private fun startHeartbeat() {
        // Cancel any prior beat so repeated AuthOk or active edges never leave two heartbeats
        // running in parallel.
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            // First beat one interval after going active — the online edge
            // already fired sendActive(true).
            delay(ONLINE_HEARTBEAT_MS)
            // Loop ends on its own once presence drops, but stopHeartbeat normally cancels it
            // first; the check covers a beat landing between the drop and that cancel.
            while (isActive.value) {
                sendActive(true)
                delay(ONLINE_HEARTBEAT_MS)
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * Ordinary send failures are swallowed so a dropped socket never ends the heartbeat loop or a
     * transition.
     */
    private fun sendActive(active: Boolean) {
        try {
            wsManager.send("presence_update", mapOf("active" to active))
            Log.d(TAG, "presence_update active=$active")
        } catch (e: Exception) {
            // Propagate the deferred storage-recovery signal; other send
            // failures are only logged.
            if (isStorageRecoveryDeferred(e)) throw e
            Log.w(TAG, "send failed: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "Presence"
        /**
         * Beats fire 55s apart, the first 55s after the online edge, e.g. at 55s, 110s and 165s.
         */
        private const val ONLINE_HEARTBEAT_MS = 55_000L
        // 2s debounce on the offline edge.
        private const val OFFLINE_DEBOUNCE_MS = 2_000L
    }
}
