/*
 * Runs one watchdog tick under WorkManager after the receiver's alarm fires on Android S and
 * later. It checks the login state, asks WsManager to connect, and re-arms the next alarm through
 * WsWatchdogReceiver.schedule on every exit path. Every path returns success, so WorkManager never
 * retries, and the next tick comes only from the alarm.
 */
package org.evvato.sync.network.ws

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

import org.evvato.sync.crypto.keystore.StorageRecoveryDeferredException
import org.evvato.sync.data.repository.AuthRepository

/**
 * WorkManager's factory supplies the context and parameters, while the dependency graph supplies
 * the other arguments.
 */
class WsWatchdogWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val wsManager: WsManager,
    private val authRepository: AuthRepository,
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "WsWatchdogWorker"

        // Unique-work name used when the receiver enqueues this worker.
        const val WORK_NAME = "phantom_ws_watchdog"
    }

    override suspend fun doWork(): Result {
        Log.d(TAG, "Watchdog worker fired -- kicking WS reconnect")

        // Storage may still be recovering; skip this tick but keep the
        // alarm chain alive.
        val loggedIn = try {
            // Reading the login state can throw while key storage recovers, and that case ends
            // this tick early.
            authRepository.isLoggedIn
        } catch (deferred: StorageRecoveryDeferredException) {
            Log.w(TAG, "storage recovery deferred -- skipping watchdog kick this tick: ${deferred.message}")
            scheduleNextAlarm()
            return Result.success()
        }

        if (!loggedIn) {
            Log.d(TAG, "Not logged in -- skipping connect, rescheduling alarm")
            scheduleNextAlarm()
            return Result.success()
        }

        // Kick a WebSocket reconnect; failures are only logged.
        try {
            wsManager.connect()
        } catch (t: Throwable) {
            Log.w(TAG, "wsManager.connect() failed: ${t.message}")
        }

        // Always reschedule so the chain stays alive.
        scheduleNextAlarm()
        return Result.success()
    }

    private fun scheduleNextAlarm() {
        try {
            // Uses the default fifteen-minute delay, and a failure here is only logged so doWork
            // still returns success.
            WsWatchdogReceiver.schedule(applicationContext)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to reschedule next watchdog alarm: ${t.message}")
        }
    }
}
