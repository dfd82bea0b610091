package org.evvato.sync.network.ws

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.evvato.sync.R
import org.evvato.sync.audio.SoundEffects
import org.evvato.sync.call.CallManager
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.NetworkMonitor
import org.evvato.sync.network.api.CallSignalType
import org.evvato.sync.network.http.HttpMessenger
import org.evvato.sync.network.http.MessagingTransport
import org.evvato.sync.network.http.MessagingTransportPolicy

/**
 * Foreground service that keeps the messaging link up while the app is in the background:
 * org.evvato.sync.ws.START connects the WebSocket and starts the dead-drop poller (and the HTTP
 * pollers while the transport policy says HTTP); org.evvato.sync.ws.STOP stops them and the service.
 */
@AndroidEntryPoint
class PhantomWsService : Hilt_PhantomWsService() {

    @Inject lateinit var authRepository: AuthRepository
    @Inject lateinit var wsManager: WsManager
    @Inject lateinit var settingsRepository: SettingsRepository
    @Inject lateinit var contactRepository: ContactRepository
    @Inject lateinit var messagePipeline: MessagePipeline
    @Inject lateinit var deadDropPoller: DeadDropPoller
    @Inject lateinit var soundEffects: SoundEffects
    @Inject lateinit var httpMessenger: HttpMessenger
    @Inject lateinit var transportPolicy: MessagingTransportPolicy
    @Inject lateinit var networkMonitor: NetworkMonitor
    @Inject lateinit var callManager: CallManager

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var transportJob: Job? = null
    private var httpJobs: List<Job> = emptyList()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService: go foreground before anything else.
        startInForeground()
        if (intent?.action == ACTION_STOP) {
            stopWork()
            stopSelf()
            return START_NOT_STICKY
        }
        if (!authRepository.isLoggedIn) {
            Log.d(TAG, "not logged in -- stopping")
            stopSelf()
            return START_NOT_STICKY
        }
        networkMonitor.start()
        wsManager.connect()
        deadDropPoller.start()
        if (transportJob == null) {
            transportJob = scope.launch {
                transportPolicy.transport.collect { t ->
                    httpJobs.forEach { it.cancel() }
                    httpJobs = if (t == MessagingTransport.HTTP) startHttpPollers() else emptyList()
                }
            }
        }
        WsServiceManager.onServiceStarted()
        return START_STICKY
    }

    private fun startHttpPollers(): List<Job> = listOf(
        httpMessenger.startMessagePolling(scope) { messagePipeline.handleIncomingHttpMessage(it) },
        httpMessenger.startCallSignalPolling(scope) { s ->
            when (s.signal_type) {
                CallSignalType.CALL_OFFER -> callManager.handleCallOffer(WsEvent.CallOffer(s.senderId, s.data, s.is_video == true))
                CallSignalType.CALL_ANSWER -> callManager.handleCallAnswer(WsEvent.CallAnswer(s.senderId, s.data))
                CallSignalType.CALL_ICE -> callManager.handleCallIce(WsEvent.CallIce(s.senderId, s.data))
                CallSignalType.CALL_HANGUP -> callManager.handleCallHangup(WsEvent.CallHangup(s.senderId))
                CallSignalType.CALL_CAMERA -> callManager.handleCallCamera(WsEvent.CallCamera(s.senderId, s.data.toBoolean()))
            }
        },
    )

    private fun stopWork() {
        transportJob?.cancel()
        transportJob = null
        httpJobs.forEach { it.cancel() }
        httpJobs = emptyList()
        deadDropPoller.stop()
    }

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)!!
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel_connection), NotificationManager.IMPORTANCE_MIN)
            )
        }
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.notif_channel_connection))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onDestroy() {
        stopWork()
        scope.cancel()
        WsServiceManager.onServiceStopped()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "PhantomWsService"
        private const val ACTION_STOP = "org.evvato.sync.ws.STOP"
        private const val CHANNEL_ID = "phantom_ws_service_v1"
        private const val NOTIFICATION_ID = 1002
    }
}
