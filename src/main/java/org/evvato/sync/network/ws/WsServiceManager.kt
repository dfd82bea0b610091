/*
 * Starts and stops PhantomWsService through intents carrying START or STOP actions, and exposes a
 * running flag that changes only when the service reports back through onServiceStarted and
 * onServiceStopped.
 */
package org.evvato.sync.network.ws

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manager for controlling the [PhantomWsService] lifecycle.
 */
object WsServiceManager {
    private const val TAG = "WsServiceManager"

    /**
     * Calling startService or stopService does not change this flag; it stays stale until the
     * service calls back.
     */
    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    /**
     * Start the WebSocket foreground service.
     */
    fun startService(context: Context) {
        Log.d(TAG, "Starting WS service")
        val intent = Intent(context, PhantomWsService::class.java).apply {
            action = "org.evvato.sync.ws.START"
        }
        // On Android 8 and later, the started service must call startForeground promptly or the
        // system stops it.
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Stop the WebSocket foreground service.
     */
    fun stopService(context: Context) {
        Log.d(TAG, "Stopping WS service")
        val intent = Intent(context, PhantomWsService::class.java).apply {
            action = "org.evvato.sync.ws.STOP"
        }
        // Stop is sent as an intent so the service handles the STOP action itself, rather than
        // being stopped directly.
        context.startService(intent)
    }

    internal fun onServiceStarted() {
        _isRunning.value = true
    }

    internal fun onServiceStopped() {
        _isRunning.value = false
    }
}
