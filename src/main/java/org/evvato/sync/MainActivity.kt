package org.evvato.sync

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.evvato.sync.call.CallManager
import org.evvato.sync.data.local.SyncDatabase
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.SettingsRepository

/** A return from an activity the app launched within this long (a picker, say) does not lock,
 *  whatever the lock delay; the shortest delay the settings offer after "immediately". */
private const val EXTERNAL_ACTIVITY_GRACE_MS = 60_000L

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var settingsRepository: SettingsRepository
    @Inject lateinit var authRepository: AuthRepository
    @Inject lateinit var database: SyncDatabase
    @Inject lateinit var contactRepository: ContactRepository
    @Inject lateinit var callManager: CallManager


    private val _localeKey = kotlinx.coroutines.flow.MutableStateFlow(0)
    val localeKey: kotlinx.coroutines.flow.StateFlow<Int> = _localeKey.asStateFlow()
    fun notifyLocaleChanged() {
        // Each increment changes the key, so the remember blocks keyed on it recompute the
        // language and the Configuration.
        _localeKey.value++
    }

    private var lastBackgroundedAt: Long = 0L
    private var wasBackgrounded = false

    /** Latest app-lock delay, collected in onCreate so onStart can decide
     * synchronously. */
    @Volatile var cachedAppLockDelayMs: Long = 0L

    /** Navigation controller used by the onStart re-lock check. */
    var navController: androidx.navigation.NavHostController? = null

    /** True while the app is launching another Activity (system settings,
     *  pickers, etc.). Cleared at the next onStart, which then skips the
     *  re-lock check unless the return comes after EXTERNAL_ACTIVITY_GRACE_MS. */
    @Volatile private var expectingExternalActivity = false

    /** Wrap startActivity so any external activity launched from the
     *  app is exempt from the onStart re-lock check. */
    override fun startActivity(intent: android.content.Intent?) {
        expectingExternalActivity = true
        super.startActivity(intent)
    }

    override fun startActivity(intent: android.content.Intent?, options: android.os.Bundle?) {
        expectingExternalActivity = true
        super.startActivity(intent, options)
    }

    @Deprecated("Use ActivityResult contracts.")
    @Suppress("DEPRECATION")
    override fun startActivityForResult(intent: android.content.Intent, requestCode: Int) {
        expectingExternalActivity = true
        super.startActivityForResult(intent, requestCode)
    }

    @Deprecated("Use ActivityResult contracts.")
    @Suppress("DEPRECATION")
    override fun startActivityForResult(
        intent: android.content.Intent,
        requestCode: Int,
        options: android.os.Bundle?,
    ) {
        expectingExternalActivity = true
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun attachBaseContext(newBase: android.content.Context) {
        // Read saved language synchronously and wrap context before super call
        val lang = LocaleManager.getSavedLanguage(newBase)
        // The context must be wrapped before super.attachBaseContext, because the base context
        // cannot be replaced once it is attached. This is why the language is read synchronously.
        super.attachBaseContext(LocaleManager.wrapContext(newBase, lang))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Collect app lock delay for use in onStart without suspending
        lifecycleScope.launch {
            settingsRepository.appLockDelayMs.collect { cachedAppLockDelayMs = it }
        }

        if (!BuildConfig.DEBUG) {
            window.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
            )
        }

        // Request battery optimization exemption for background survivability
        requestBatteryOptimizationExemption()

        // On app start, start the WS service when there is a stored session and
        // the background-connection setting is enabled.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (authRepository.isLoggedIn) {
                    val bgEnabled = settingsRepository.backgroundConnection.first()
                    if (bgEnabled) org.evvato.sync.network.ws.WsServiceManager.startService(this@MainActivity)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally instead of being logged
                // as a failure.
                throw e
            } catch (t: Throwable) {
                // Storage-recovery-deferred errors are passed on instead of being swallowed here.
                // Every other failure only logs, and the service is not started.
                if (org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred(t)) throw t
                android.util.Log.w("MainActivity", "Boot WS auto-start failed", t)
            }
        }

        enableEdgeToEdge()

        // Opened from an incoming-call notification: cancel the ringing
        // notification and stop the call foreground service; its Accept action also accepts.
        if (intent?.getBooleanExtra("call_incoming", false) == true) {
            callManager.cancelCallNotification()
            if (intent.getBooleanExtra("call_accepted", false)) callManager.acceptCall()
            // Stopping the foreground service is best-effort; any exception is ignored.
            try { org.evvato.sync.call.CallForegroundService.stop(this) } catch (_: Exception) {}
        }

        // Observe incoming call → navigate to incoming call screen. The
        // launch goes through callManager.notifyIncomingCallUiLaunched() so
        // repeat fires to the same peer don't stack a second incoming-call ringer.
        lifecycleScope.launch {
            callManager.callInfo.collect { info ->
                android.util.Log.i("CallManager", "[DIAG] callInfo collect: peerId=${info.remoteUserId.take(8)} state=${info.state}")
                // The incoming-call screen opens only for a ringing state with a known peer.
                // shouldLaunchIncomingCallUi decides whether a repeat event for the same peer is
                // ignored.
                if (info.remoteUserId.isNotEmpty() && info.state == CallManager.CallState.INCOMING) {
                    if (callManager.shouldLaunchIncomingCallUi(info.remoteUserId)) {
                        android.util.Log.i("CallManager", "[DIAG] → navigating to incoming_call screen")
                        // Launch tracking is recorded before navigating, so a re-emission during
                        // navigation is already deduplicated.
                        callManager.notifyIncomingCallUiLaunched(info.remoteUserId)
                        // Before AppNavigation assigns the controller, navController is null and
                        // the navigation is skipped.
                        navController?.navigate("incoming_call/${info.remoteUserId}") {
                            // launchSingleTop prevents a second copy of the incoming-call screen
                            // if it is already on top.
                            launchSingleTop = true
                        }
                    } else {
                        android.util.Log.i("CallManager", "[DIAG] → incoming UI already launched for this peer; deduped")
                    }
                } else if (info.remoteUserId.isEmpty()) {
                    android.util.Log.i("CallManager", "[DIAG] call ended, resetting launch dedupe")
                    callManager.resetIncomingCallUiLaunchTracking()
                }
            }
        }

        setContent {
            // Until the stored value arrives, the theme defaults to dark. Any unknown string also
            // maps to dark.
            val themeModeStr by settingsRepository.themeMode.collectAsState(initial = "dark")
            val themeMode = when (themeModeStr) {
                "light" -> org.evvato.sync.ui.theme.ThemeMode.LIGHT
                "system" -> org.evvato.sync.ui.theme.ThemeMode.SYSTEM
                else -> org.evvato.sync.ui.theme.ThemeMode.DARK
            }

            // Per-language layout direction + resources Configuration, read
            // from the saved language and recomputed when localeKey changes.
            val currentLocaleKey by _localeKey.collectAsState()
            // The saved language is re-read and the Activity resources are updated only when
            // localeKey changes, not on every recomposition.
            val currentLang = remember(currentLocaleKey) {
                val saved = LocaleManager.getSavedLanguage(this@MainActivity)
                LocaleManager.updateActivityResources(this@MainActivity, saved)
                saved
            }
            val localizedConfig = remember(currentLocaleKey) {
                val locale = java.util.Locale.forLanguageTag(currentLang)
                    ?: java.util.Locale(currentLang)
                android.content.res.Configuration(resources.configuration).apply {
                    setLocales(android.os.LocaleList(locale))
                    setLayoutDirection(locale)
                }
            }
            // Only these two language codes switch the layout to right-to-left. All others use
            // left-to-right.
            val layoutDirection = if (currentLang == "ar" || currentLang == "fa")
                androidx.compose.ui.unit.LayoutDirection.Rtl
            else
                androidx.compose.ui.unit.LayoutDirection.Ltr

            val isDark = when (themeMode) {
                org.evvato.sync.ui.theme.ThemeMode.DARK -> true
                org.evvato.sync.ui.theme.ThemeMode.LIGHT -> false
                org.evvato.sync.ui.theme.ThemeMode.SYSTEM -> !androidx.compose.foundation.isSystemInDarkTheme()
            }

            // Update status bar icons when theme changes
            androidx.compose.runtime.LaunchedEffect(themeMode) {
                applyThemeMode(themeMode, this@MainActivity)
            }

            androidx.compose.runtime.CompositionLocalProvider(
                androidx.compose.ui.platform.LocalLayoutDirection provides layoutDirection,
                androidx.compose.ui.platform.LocalConfiguration provides localizedConfig,
            ) {
                AppNavigation(themeMode = themeMode, activity = this@MainActivity)
            }
        }
    }

    /** Request battery optimization exemption and exact-alarm permission. */
    @SuppressLint("BatteryLife")
    private fun requestBatteryOptimizationExemption() {
        // Standard battery optimization whitelist
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The exemption prompt is shown only while the app is still under battery optimization.
        // Launch failures are ignored.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            try {
                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            } catch (_: Exception) {}
        }
        // SCHEDULE_EXACT_ALARM for service restart (Android 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // This check needs API level 31 or higher, which is why it sits inside the SDK check.
            if (!am.canScheduleExactAlarms()) {
                try {
                    val intent = Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                        data = Uri.parse("package:$packageName")
                    }
                    startActivity(intent)
                } catch (_: Exception) {}
            }
        }
        // OEM-specific background permissions: Xiaomi, Huawei, Samsung, OnePlus/Realme
        // Only prompt once
        val prefs = getSharedPreferences("phantom_prefs", Context.MODE_PRIVATE)
        // The flag is written before the settings screen is opened. A failed or dismissed launch
        // therefore still counts, and these screens are offered once per install.
        if (prefs.getBoolean("oem_battery_requested", false)) return
        prefs.edit().putBoolean("oem_battery_requested", true).apply()
        requestOemBackgroundPermission()
    }

    private fun requestOemBackgroundPermission() {
        val manufacturer = Build.MANUFACTURER.lowercase()
        val intents = buildList {
            when {
                // OnePlus / Realme / OPPO — autostart whitelist
                manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus") -> {
                    add(android.content.Intent().setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"))
                    add(android.content.Intent().setClassName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"))
                    add(android.content.Intent().setClassName("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"))
                }
                // Xiaomi / Redmi / POCO — autostart manager
                manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco") -> {
                    add(android.content.Intent().setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
                }
                // Huawei / Honor — startup manager + protected-apps
                manufacturer.contains("huawei") || manufacturer.contains("honor") -> {
                    add(android.content.Intent().setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
                    add(android.content.Intent().setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"))
                }
                // Samsung — device care battery settings
                manufacturer.contains("samsung") -> {
                    add(android.content.Intent().setClassName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.usage.AppSleepSettingActivity"))
                }
            }
        }
        // The list holds alternative component names for the same screen. They are tried in order,
        // and the first one that launches wins.
        for (intent in intents) {
            try {
                // This flag makes the screen open as its own task, separate from this app's task.
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                // Returning after the first successful launch stops a second settings screen from
                // stacking on top.
                return // Only open one at a time
            } catch (_: Exception) {}
        }
    }

    /**
     * Hides the IME and clears focus from the currently focused view.
     */
    fun hideImeAndClearFocus() {
        // Each step is wrapped in runCatching so that a failure in one does not skip the others.
        runCatching {
            androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
                .hide(androidx.core.view.WindowInsetsCompat.Type.ime())
        }
        val focused = currentFocus
        if (focused != null) {
            val imm = getSystemService(android.view.inputmethod.InputMethodManager::class.java)
            runCatching { imm?.hideSoftInputFromWindow(focused.windowToken, 0) }
            runCatching { focused.clearFocus() }
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Opened from an incoming-call notification: cancel the ringing
        // notification and stop the call foreground service.
        if (intent.getBooleanExtra("call_incoming", false)) {
            callManager.cancelCallNotification()
            if (intent.getBooleanExtra("call_accepted", false)) callManager.acceptCall()
            // Same handling as in onCreate, for an Activity instance that is already running.
            try { org.evvato.sync.call.CallForegroundService.stop(this) } catch (_: Exception) {}
        }
    }

    override fun onPause() {
        // The secure flag is set before the window leaves the foreground, so a logged-in session
        // is covered even when screenshot blocking is off. onResume then sets or clears the flag
        // from the setting.
        if (!BuildConfig.DEBUG && authRepository.isLoggedIn) {
            window.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
            )
        }
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Only record a backgrounded timestamp for authenticated users.
        if (authRepository.isLoggedIn) {
            // The timestamp is recorded only for a logged-in user, so logged-out background
            // periods never trigger a lock later.
            wasBackgrounded = true
            lastBackgroundedAt = System.currentTimeMillis()
        }
    }

    override fun onStart() {
        super.onStart()
        // Every startActivity and startActivityForResult override sets this flag, including the
        // permission prompts launched from onCreate. So the first onStart after such a prompt
        // skips the lock check, unless it comes after both the lock delay and
        // EXTERNAL_ACTIVITY_GRACE_MS (the user went home from the other activity, say).
        if (expectingExternalActivity) {
            // Returning from an activity we launched: reset the flag so a later BG/onStart cycle
            // still works.
            expectingExternalActivity = false
            if (System.currentTimeMillis() - lastBackgroundedAt < maxOf(cachedAppLockDelayMs, EXTERNAL_ACTIVITY_GRACE_MS)) {
                // The onStop that ran while the other Activity was in front set wasBackgrounded.
                // Clearing it here keeps that stop from counting as a background period at a
                // later onStart.
                wasBackgrounded = false
                return
            }
        }

        // App-lock timeout check: if backgrounded, navigate to lock
        if (!wasBackgrounded) return
        // The flag is cleared before the early returns below, so each background period is checked
        // at most once.
        wasBackgrounded = false

        val nav = navController ?: return
        if (!authRepository.isLoggedIn) return
        // Don't re-lock during auth/onboarding flow
        val currentRoute = nav.currentDestination?.route ?: return
        val skipRoutes = setOf("welcome", "invite_entry", "setup", "how_it_works", "lock", "pd_splash", "pd_manual", "pd_setup")
        // These routes belong to the auth, onboarding and lock flows themselves, so they are never
        // replaced by the lock screen.
        if (currentRoute in skipRoutes) return

        // onStart cannot suspend, so it reads the value cached by the collector in onCreate. Until
        // that collector first emits, the value is 0 and any return counts as expired.
        val delayMs = cachedAppLockDelayMs
        val elapsed = System.currentTimeMillis() - lastBackgroundedAt
        // A delay of 0 locks on every return from the background. For example, with a delay of
        // 30000 ms and a return 20000 ms after onStop, elapsed is 20000, so no lock happens. At
        // 30000 ms or more the lock screen opens.
        if (elapsed >= delayMs) {
            // popUpTo(0) with inclusive removes the whole back stack, so Back from the lock screen
            // cannot reach the screen that was showing before.
            nav.navigate("lock") {
                popUpTo(0) { inclusive = true }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resuming always starts with the keyboard hidden and no focused field.
        hideImeAndClearFocus()

        // Apply FLAG_SECURE (screenshot blocking) from settings
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // In debug builds the secure flag is never set, whatever the setting says.
                val wantSecure = settingsRepository.screenshotBlocking.first() && !BuildConfig.DEBUG
                if (wantSecure) {
                    window.setFlags(
                        android.view.WindowManager.LayoutParams.FLAG_SECURE,
                        android.view.WindowManager.LayoutParams.FLAG_SECURE,
                    )
                } else {
                    window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown for the same reason as in onCreate.
                throw c
            } catch (t: Throwable) {
                // Deferred storage recovery is propagated, while other errors leave the current
                // window flags unchanged.
                if (org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred(t)) throw t
                android.util.Log.w("MainActivity", "Failed to apply screenshot-blocking flag", t)
            }
        }
        if (authRepository.isLoggedIn) {
            // Re-arm the WS health watchdog and immediately nudge the foreground service.
            org.evvato.sync.network.ws.WsWatchdogReceiver.schedule(this)
            try { org.evvato.sync.network.ws.WsServiceManager.startService(this) }
            catch (e: Exception) { android.util.Log.w("MainActivity", "Failed to nudge WS service on resume", e) }
        }
    }

    @Composable
    fun resolveStartDestination(): String? {
        val onboardingDone by produceState<Boolean?>(initialValue = null) {
            value = settingsRepository.onboardingDone.first()
        }
        val pinSetupDone by produceState<Boolean?>(initialValue = null) {
            value = settingsRepository.pinSetupDone.first()
        }

        // The function returns null until both settings have loaded, so the caller can wait
        // instead of starting at a wrong destination.
        val onboarding = onboardingDone ?: return null
        val pinDone = pinSetupDone ?: return null

        return when {
            // A user who is not logged in goes to welcome even if onboarding is marked done. PIN
            // setup is checked only after that.
            !authRepository.isLoggedIn || !onboarding -> "welcome"
            !pinDone -> "pd_splash"
            else -> "lock"
        }
    }
}
