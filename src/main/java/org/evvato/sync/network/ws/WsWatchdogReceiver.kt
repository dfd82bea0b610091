/*
 * Keeps a chain of wake-up alarms that repeatedly makes sure the WebSocket service is running.
 * Each alarm lands in onReceive: on Android S and later it enqueues a unique WsWatchdogWorker,
 * whose body re-arms the next alarm, while on older versions it starts the service directly and
 * re-arms at once. schedule and cancel build the same broadcast PendingIntent from REQUEST_CODE,
 * so a new schedule replaces the outstanding alarm and cancel can find it. usingInexactFallback
 * reports whether the last scheduling attempt had to drop exact alarms.
 */
package org.evvato.sync.network.ws

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WsWatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Log.d(TAG, "Watchdog fired — ensuring WS service is running")

        // On this branch the alarm is re-armed only by the worker, or by the catch below if
        // enqueueing fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Hand off to WorkManager for an expedited one-shot. The worker body
            // re-arms the next alarm at the end.
            try {
                val work = OneTimeWorkRequest.Builder(WsWatchdogWorker::class.java)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build()
                WorkManager.getInstance(context).enqueueUniqueWork(
                    WsWatchdogWorker.WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    work,
                )
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to enqueue WsWatchdogWorker: ${t.message}")
                // The worker that normally re-arms was not enqueued, so the chain is kept alive
                // from here.
                schedule(context, ALARM_INTERVAL_MS)
            }
            return
        }

        // ── Android < S: start the service directly ──
        try {
            val startIntent = Intent(context, PhantomWsService::class.java)
            startIntent.action = "org.evvato.sync.ws.START"
            context.startForegroundService(startIntent)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to start service from watchdog: ${e.message}")
        }
        // Re-arm the next alarm.
        schedule(context)
    }

    companion object {
        private const val TAG = "WsWatchdog"
        private const val REQUEST_CODE = 1001
        /**
         * 15 * 60 * 1000 = 900,000 ms, fifteen minutes.
         */
        private const val ALARM_INTERVAL_MS = 15 * 60 * 1000L

        // Whether the watchdog is currently running on the INEXACT fallback
        // path. Updated in schedule(); reset to false the moment exact
        // alarms are successfully scheduled again.
        private val _usingInexactFallback = MutableStateFlow(false)
        val usingInexactFallback: StateFlow<Boolean> = _usingInexactFallback.asStateFlow()

        /**
         * delayMs is counted on the elapsed-realtime clock, which keeps running during deep sleep;
         * with the default, the alarm fires 900,000 ms from now.
         */
        fun schedule(context: Context, delayMs: Long = ALARM_INTERVAL_MS) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, WsWatchdogReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // For example, elapsedRealtime 1,000,000 plus the default 900,000 gives 1,900,000, and
            // the log shows 900s.
            val triggerTime = SystemClock.elapsedRealtime() + delayMs

            // Use exact alarms where allowed; on S+ without the exact-alarm
            // permission fall back to setAndAllowWhileIdle, which Android may delay.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            triggerTime,
                            pendingIntent
                        )
                        // Clear the inexact flag once exact alarms become available.
                        if (_usingInexactFallback.value) {
                            _usingInexactFallback.value = false
                        }
                        Log.d(TAG, "Watchdog scheduled in ${delayMs / 1000}s (exact)")
                    } else {
                        // Fallback path: the alarm may fire later than requested.
                        alarmManager.setAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            triggerTime,
                            pendingIntent
                        )
                        _usingInexactFallback.value = true
                        Log.w(TAG, "Watchdog scheduled in ${delayMs / 1000}s " +
                            "(INEXACT fallback -- SCHEDULE_EXACT_ALARM not granted; " +
                            "Doze may delay by 15-45m)")
                    }
                } else {
                    // Pre-S: setExactAndAllowWhileIdle is used unconditionally.
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                    Log.d(TAG, "Watchdog scheduled in ${delayMs / 1000}s (exact, pre-S)")
                }
            } catch (e: SecurityException) {
                // When this is thrown, this call sets no alarm, and the flag is still marked true.
                Log.w(TAG, "Cannot schedule exact alarm: ${e.message}")
                // A refused exact alarm also counts as the fallback state.
                _usingInexactFallback.value = true
            }
        }

        fun cancel(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, WsWatchdogReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
            )
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                // Cancelling the PendingIntent itself also drops it, so a later lookup with
                // FLAG_NO_CREATE returns null.
                pendingIntent.cancel()
            }
        }
    }
}
