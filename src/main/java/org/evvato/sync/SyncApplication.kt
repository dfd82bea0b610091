package org.evvato.sync

import android.content.Intent
import android.util.Log

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration

import coil.ImageLoader
import coil.ImageLoaderFactory

import dagger.hilt.android.HiltAndroidApp

import javax.inject.Inject

import kotlin.system.exitProcess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.evvato.sync.core.resilientScope
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.crypto.pin.WipeGuard
import org.evvato.sync.data.mock.MockDataSeeder
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.network.relay.WsRelayChannel
import org.evvato.sync.network.router.Router
import org.evvato.sync.network.telemetry.TelemetryReporter
import org.evvato.sync.presence.PresenceTracker
import org.evvato.sync.telemetry.NetworkObserver
import org.evvato.sync.update.UpdateChecker

@HiltAndroidApp
class SyncApplication : Hilt_SyncApplication(), ImageLoaderFactory, Configuration.Provider {

    @Inject lateinit var imageLoader: ImageLoader

    @Inject lateinit var workerFactory: HiltWorkerFactory

    @Inject lateinit var messagePipeline: MessagePipeline

    @Inject lateinit var mockDataSeeder: MockDataSeeder

    @Inject lateinit var presenceTracker: PresenceTracker

    @Inject lateinit var telemetryReporter: TelemetryReporter

    @Inject lateinit var networkObserver: NetworkObserver

    @Inject lateinit var tunnelSelector: org.evvato.sync.network.router.TunnelSelector

    @Inject lateinit var router: Router

    @Inject lateinit var wsRelayChannel: WsRelayChannel

    @Inject lateinit var wsManagerForKillSwitch: org.evvato.sync.network.ws.WsManager

    @Inject lateinit var updateChecker: UpdateChecker

    @Inject lateinit var anonTelemetryController: org.evvato.sync.network.telemetry.anon.AnonTelemetryController
    @Inject lateinit var xrayEngine: org.evvato.sync.network.tunnel.XrayEngine

    @Inject lateinit var xrayMetricsClient:
        org.evvato.sync.network.tunnel.XrayMetricsClient

    // Application-scoped coroutine scope on the main dispatcher. Lifetime
    // matches the Application, so the collectors launched in onCreate keep
    // running across activity navigations.
    val applicationScope: CoroutineScope =
        resilientScope(Dispatchers.Main, "AppScope")

    override fun newImageLoader(): ImageLoader = imageLoader

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        // Install, before anything else, a handler that turns a deferred
        // storage recovery into the recovery screen. Chained to the prior
        // handler so every other crash still behaves normally.
        installStorageRecoveryHandler()
        // Finish any wipe left pending by a previous run before the rest of
        // the init runs.
        try { WipeGuard.completeIfPending(this) } catch (t: Throwable) {
            Log.e("SyncApplication", "WipeGuard failed -- continuing anyway", t)
        }

        // Load the native core; the app keeps running in degraded mode
        // when it is unavailable.
        val phantomCoreLoaded =
            org.evvato.sync.native_.PhantomCore.init()
        if (!phantomCoreLoaded) {
            Log.e(
                "SyncApplication",
                "PhantomCore unavailable: ${org.evvato.sync.native_.PhantomCore.getLoadFailureReason()} " +
                    "-- continuing in degraded mode",
            )
        }
        // Start the native entropy shaper. Wrapped so a stray throw
        // can't block the rest of boot.
        try {
            org.evvato.sync.native_.PhantomCore.entropyShaperInit()
        } catch (t: Throwable) {
            Log.e("SyncApplication", "entropyShaperInit failed -- continuing anyway", t)
        }

        // Log the VPN state seen at startup.
        val vpnPresentAtStartup =
            org.evvato.sync.network.tunnel.VpnDetector.vpnActive.value
        Log.i("SyncApplication", "startup VPN check: vpnActive=$vpnPresentAtStartup")

        // super.onCreate() builds the Hilt graph. A deferred storage recovery
        // is rethrown without being counted as a boot crash; any other failure
        // is recorded toward the crash-loop wipe and then rethrown.
        try {
            // Everything above this call runs before the Hilt graph exists, so none of it may
            // touch an @Inject field; they stay uninitialised until this returns.
            super.onCreate()
            // Successful boot — reset the boot-crash streak.
            WipeGuard.clearBootCrashCount(this)
        } catch (t: Throwable) {
            // This check must come before recordBootCrash so a deferred storage recovery never
            // advances the streak toward a wipe; rethrowing lets the handler installed at the top
            // of onCreate show the recovery screen.
            if (isStorageRecoveryDeferred(t)) {
                Log.e(
                    "SyncApplication",
                    "storage recovery deferred during graph init -- preserving data, " +
                        "prompting reboot (NOT counted as a boot crash)", t,
                )
                throw t
            }

            // The count persists across process deaths; a successful super.onCreate() resets it,
            // so only consecutive failing boots add up.
            val crashes = WipeGuard.recordBootCrash(this)
            Log.e(
                "SyncApplication",
                "super.onCreate() (Hilt graph) crashed (consecutive=$crashes) -- ${t.message}",
                t,
            )
            // On the fifth consecutive failure the wipe is only marked;
            // WipeGuard.completeIfPending at the top of the next onCreate carries it out.
            if (crashes >= WipeGuard.MAX_BOOT_CRASHES) {
                Log.e(
                    "SyncApplication",
                    "boot crash loop ($crashes) -- escalating to recovery wipe on next boot",
                )
                // Guarded separately so a failure here cannot replace the original throwable
                // rethrown below.
                try {
                    WipeGuard.markPending(this)
                } catch (mark: Throwable) {
                    Log.e("SyncApplication", "WipeGuard.markPending also failed", mark)
                }
            }
            // Rethrow so the process dies with the real stack trace.
            throw t
        }

        // Remove retired notification channels.
        try {
            // getSystemService may return null, hence the safe calls; deleting a channel that does
            // not exist is harmless, so this repeats on every start.
            val notificationManager =
                getSystemService(android.app.NotificationManager::class.java)
            notificationManager?.deleteNotificationChannel("phantom_ongoing_call")
            notificationManager?.deleteNotificationChannel("phantom_messages")
            notificationManager?.deleteNotificationChannel("phantom_connection")
            notificationManager?.deleteNotificationChannel("phantom_connection_min")
            notificationManager?.deleteNotificationChannel("phantom_urgent_v1")
        } catch (_: Throwable) {
            // Best effort — a missing/denied notification system must not break boot
        }

        // Start the anon telemetry controller; failure is non-fatal.
        try {
            anonTelemetryController.start()
        } catch (t: Throwable) {
            android.util.Log.w(
                "SyncApplication",
                "anon telemetry start failed -- non-fatal",
                t,
            )
        }

        // Start the tunnel selector off the main thread.
        applicationScope.launch(kotlinx.coroutines.Dispatchers.IO) { tunnelSelector.start() }

        // Log every engine state transition together with the SOCKS port at
        // that moment. Diagnosis only.
        applicationScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            // The collector reads socksPort at each state change, so the logged port is whatever
            // value is current then, not one tied to the transition.
            xrayEngine.state.collect { st ->
                android.util.Log.i(
                    "XrayEngine",
                    "state -> $st socksPort=${xrayEngine.socksPort.value}",
                )
            }
        }

        // Start the update checker; failure is non-fatal.
        try {
            updateChecker.start()
        } catch (t: Throwable) {
            android.util.Log.w(
                "SyncApplication",
                "update checker start failed -- non-fatal",
                t,
            )
        }
        // On every process foreground, re-check for updates and probe the
        // WS connection.
        try {
            // Observers on ProcessLifecycleOwner are called on the main thread, so checkNow and
            // probeForeground run there on each foreground.
            androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle.addObserver(
                androidx.lifecycle.LifecycleEventObserver { _, event ->
                    if (event == androidx.lifecycle.Lifecycle.Event.ON_START) {
                        updateChecker.checkNow()
                        wsManagerForKillSwitch.probeForeground()
                    }
                },
            )
        } catch (t: Throwable) {
            android.util.Log.w(
                "SyncApplication",
                "foreground-trigger wiring failed -- non-fatal",
                t,
            )
        }

        // Start the router; a failure is logged, not fatal.
        try {
            router.start()
        } catch (t: Throwable) {
            Log.e("SyncApplication", "Router.start failed — observation mode disabled", t)
        }

        // Prewarm DNS on the application scope.
        org.evvato.sync.network.DnsPrewarm.prewarm(applicationScope)

        // Weekly signed pre-key rotation with a one-day flex window; KEEP
        // leaves an existing schedule untouched.
        try {
            // Repeat every 7 days with a 1-day flex, so a run falls somewhere in the last day of
            // each week-long period.
            val rotationWork = androidx.work.PeriodicWorkRequestBuilder<
                org.evvato.sync.crypto.signal.SignedPreKeyRotationWorker
            >(
                7,
                java.util.concurrent.TimeUnit.DAYS,
                1,
                java.util.concurrent.TimeUnit.DAYS,
            ).build()
            androidx.work.WorkManager
                .getInstance(this)
                .enqueueUniquePeriodicWork(
                    org.evvato.sync.crypto.signal.SignedPreKeyRotationWorker.WORK_NAME,
                    androidx.work.ExistingPeriodicWorkPolicy.KEEP,
                    rotationWork,
                )
        } catch (t: Throwable) {
            Log.e("SyncApplication", "WorkManager schedule failed -- pre-key rotation will not run", t)
        }

        // 15-minute periodic outbox drain, only while the network is
        // connected. KEEP avoids resetting the timer on every app start.
        try {
            val outboxNetConstraints = androidx.work.Constraints.Builder()
                .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                .build()
            // 15 minutes is WorkManager's minimum periodic interval; the 5-minute flex lets each
            // run fall in the last 5 minutes of the period.
            val periodicOutbox = androidx.work.PeriodicWorkRequestBuilder<
                org.evvato.sync.data.repository.OutboxWorker
            >(
                15,
                java.util.concurrent.TimeUnit.MINUTES,
                5,
                java.util.concurrent.TimeUnit.MINUTES,
            )
                .setConstraints(outboxNetConstraints)
                .build()
            androidx.work.WorkManager
                .getInstance(this)
                .enqueueUniquePeriodicWork(
                    "outbox-periodic",
                    androidx.work.ExistingPeriodicWorkPolicy.KEEP,
                    periodicOutbox,
                )
            Log.i("SyncApplication", "outbox-periodic worker scheduled (15min, network=CONNECTED)")
        } catch (t: Throwable) {
            Log.e("SyncApplication", "WorkManager schedule failed -- outbox periodic drain will not run", t)
        }

        // On every WS transition from disconnected to connected, enqueue an
        // immediate outbox drain instead of waiting for the periodic tick.
        applicationScope.launch {
            // Starts false, so a first emission of true also counts as a reconnect and triggers a
            // drain on startup.
            var prevConnected = false
            wsManagerForKillSwitch.connected.collect { connected ->
                if (connected && !prevConnected) {
                    try {
                        val outboxConstraints = androidx.work.Constraints.Builder()
                            .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                            .build()
                        // REPLACE keeps at most one pending reconnect drain; a rapid flap cancels
                        // the earlier request instead of queueing duplicates.
                        androidx.work.WorkManager
                            .getInstance(this@SyncApplication)
                            .enqueueUniqueWork(
                                "outbox-ws-reconnect",
                                androidx.work.ExistingWorkPolicy.REPLACE,
                                androidx.work.OneTimeWorkRequestBuilder<
                                    org.evvato.sync.data.repository.OutboxWorker
                                >().setConstraints(outboxConstraints).build(),
                            )
                        Log.i("SyncApplication", "outbox-ws-reconnect worker enqueued after WS reconnect")
                    } catch (t: Throwable) {
                        Log.w("SyncApplication", "failed to enqueue outbox-ws-reconnect worker: ${t.message}")
                    }
                    // Also pull the relayed blobs held for us, hand each to
                    // the message pipeline and ack the ones it handled.
                    applicationScope.launch(Dispatchers.IO) {
                        try {
                            val items = wsRelayChannel.pull()
                            if (items.isEmpty()) return@launch
                            val acked = mutableListOf<String>()
                            for (item in items) {
                                try {
                                    val handled = messagePipeline.handleRelayedBlob(
                                        item.fromQueueId ?: "",
                                        item.blob,
                                    )
                                    // Only blobs the pipeline reports as handled are acked; failed
                                    // or unhandled ones are left for a later pull.
                                    if (handled) acked.add(item.blobId)
                                } catch (t: Throwable) {
                                    Log.w("SyncApplication", "ws-relay pull: blob handle failed: ${t.message}")
                                }
                            }
                            // Acks go out in one batch after the loop; if pull or ack throws, the
                            // outer catch logs it and nothing is retried until the next reconnect.
                            if (acked.isNotEmpty()) wsRelayChannel.ack(acked)
                            Log.i(
                                "SyncApplication",
                                "ws-relay pull on reconnect: ${items.size} fetched, ${acked.size} acked",
                            )
                        } catch (t: Throwable) {
                            Log.w("SyncApplication", "ws-relay pull on reconnect threw: ${t.message}")
                        }
                    }
                }
                prevConnected = connected
            }
        }

        // Start the background telemetry reporter on the application scope.
        telemetryReporter.start(applicationScope)

        // Force a WS reconnect on every VPN on/off transition (the first
        // observed value only seeds the previous state).
        applicationScope.launch {
            // Null marks "no value yet", so the first emission only seeds the state and does not
            // force a reconnect.
            var prev: Boolean? = null
            org.evvato.sync.network.tunnel.VpnDetector.vpnActive.collect { isOn ->
                if (prev != null && prev != isOn) {
                    wsManagerForKillSwitch.forceReconnect("vpn-toggle:$isOn")
                }
                prev = isOn
            }
        }

        // Start the inbound message pipeline on the application scope.
        messagePipeline.startReceiving(applicationScope)

        // Initialise presence tracking.
        presenceTracker.init()

        // Register the app's PhoneAccount with the telecom service; calls
        // depend on it.
        try {
            // Registration failure leaves calls unavailable but does not stop the app.
            org.evvato.sync.call.PhoneAccountRegistrar.register(this)
        } catch (t: Throwable) {
            Log.e("SyncApplication", "PhoneAccountRegistrar.register failed -- calls will not work", t)
        }
    }

    /**
     * Routes a deferred storage recovery that reaches the uncaught-exception
     * handler to [StorageRecoveryActivity] and then ends the process.
     * Chains to the previous handler so every other crash is unchanged.
     */
    private fun installStorageRecoveryHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val app = this
        // This replaces the process-wide default handler; any handler installed later that does
        // not chain back to it will bypass the recovery route.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            if (!isStorageRecoveryDeferred(throwable)) {
                // With no previous handler, a non-recovery crash is simply dropped here and the
                // thread ends without the default crash behaviour.
                previous?.uncaughtException(thread, throwable)
                return@setDefaultUncaughtExceptionHandler
            }
            Log.e(
                "SyncApplication",
                "StorageRecoveryDeferred reached uncaught handler -- launching recovery screen",
                throwable,
            )
            try {
                val intent = Intent(app, StorageRecoveryActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    )
                // The activity is launched from the dying process, so NEW_TASK is required to
                // start it from an Application context, and CLEAR_TASK drops the existing task so
                // only the recovery screen remains.
                app.startActivity(intent)
            } catch (t: Throwable) {
                Log.e("SyncApplication", "failed to launch storage recovery activity", t)
            }
            // The process is killed even when the launch above failed, so a deferred recovery
            // never returns to the crashed thread.
            android.os.Process.killProcess(android.os.Process.myPid())
            // Reached only if killProcess has not yet taken effect.
            exitProcess(10)
        }
    }

    companion object {
        private const val TAG = "SyncApplication"
    }
}
