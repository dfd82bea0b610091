/*
 * Builds the main screen's Compose tree on a haze source: a column holding an optional minimized
 * call bubble above either the navigation graph or a splash screen, with the call overlay drawn
 * over both. It reads the call manager, contact repository and settings repository from the
 * activity. When first composed, it requests notification permission. It shows a root warning
 * dialog until the stored acknowledgement flag turns true.
 */
package org.evvato.sync

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavHostController
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.launch
import org.evvato.sync.security.RootDetector
import org.evvato.sync.ui.components.PhantomSplash
import org.evvato.sync.ui.components.RootWarningDialog
import org.evvato.sync.ui.components.call.CallMinimizedBubble
import org.evvato.sync.ui.components.call.CallOverlay
import org.evvato.sync.ui.components.call.rememberCallBubbleVisible
import org.evvato.sync.ui.components.permission.AppPermission
import org.evvato.sync.ui.components.permission.rememberPermissionRequester

/**
 * Holds the haze state, activity, start route and nav controller, so the composable below can be
 * called from BoxScope without passing them in.
 */
class MainActivityContent(
    private val hazeState: HazeState,
    private val activity: MainActivity,
    private val startDestination: String?,
    private val nav: NavHostController
) {

    @Composable
    fun BoxScope.PhantomWallpaper() {
        // hazeSource(hazeState) marks this box and all its children as the content that haze
        // effects using the same state draw from.
        Box(modifier = Modifier.fillMaxSize().hazeSource(hazeState)) {

            val callManager = activity.callManager
            val inCall = rememberCallBubbleVisible(callManager)
            Column(modifier = Modifier.fillMaxSize()) {
                if (inCall) {
                    Box(modifier = Modifier.fillMaxWidth().statusBarsPadding()) {
                        CallMinimizedBubble(callManager, remember(activity) { { activity.callManager.restore() } })
                    }
                }
                // The bubble box above already pads for the status bar, so consuming that inset
                // here keeps the screen content from padding for it a second time.
                Box(modifier = if (inCall) Modifier.fillMaxSize().consumeWindowInsets(WindowInsets.statusBars) else Modifier.fillMaxSize()) {
                    // A null start destination shows the splash instead of the navigation graph.
                    if (startDestination != null) {
                        org.evvato.sync.ui.navigation.NavGraph(
                            navController = nav,
                            startDestination = startDestination,
                            modifier = Modifier.fillMaxSize(),
                            callManager = activity.callManager
                        )
                    } else {
                        PhantomSplash()
                    }
                }
            }

            // Placed after the Column inside the same Box, so it is drawn on top of the bubble and
            // the screens.
            CallOverlay(
                callManager = activity.callManager,
                contactRepository = activity.contactRepository
            )
            val requestNotifications = rememberPermissionRequester(
                permission = AppPermission.NOTIFICATIONS,
                onGranted = remember { { } }
            )

            // The Unit key makes the request run once when this enters composition, not on each
            // recomposition.
            LaunchedEffect(Unit) {
                requestNotifications()
            }

            // Starting at true keeps the dialog hidden until the stored value arrives.
            val rootAck by activity.settingsRepository.rootWarningAck.collectAsState(initial = true)
            val scope = rememberCoroutineScope()
            // Remembered so the detector runs once per composition, not on every recomposition.
            val suspicious = remember { RootDetector.isSuspicious() }
            // Warn only while the user has not yet acknowledged a suspicious (rooted) device
            if (!rootAck && suspicious) {
                // Confirming stores the acknowledgement. Once the flow emits true, the condition
                // above fails and the dialog leaves the composition.
                RootWarningDialog(
                    onConfirm = remember(scope, activity) { { scope.launch { activity.settingsRepository.setRootWarningAck(true) } } }
                )
            }
        }
    }
}
