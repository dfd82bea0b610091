package org.evvato.sync.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Banner at top of screen for connection problems.
 *
 * The explicit problem states (no internet, tunnel down, session stolen,
 * exact-alarm-missing, router cycling, router probing failure, offline-gap text)
 * show the banner immediately. A plain disconnect only shows it once it has lasted
 * 1.5 seconds, so brief drops don't flash the banner.
 *
 * Parameters:
 * - [isConnected] — whether the client is currently connected
 * - [modifier] — layout modifier
 * - [offlineGapText] — when non-null, shown as the banner text (below the other
 *   explicit states in priority)
 * - [nextRetryAtMs] — absolute time of the next reconnect attempt; when non-null shows
 *   a live countdown in seconds (falls back to the plain reconnecting text once it
 *   reaches zero)
 * - [routerCycling] — progress while probing connection methods
 * - [routerNoMethod] — probing finished and no method worked
 * - [tunnelDown] — the tunnel is down
 * - [noInternet] — no network connectivity; takes precedence over every other text
 * - [exactAlarmMissing] — exact-alarm permission is disabled
 *
 * No internet, tunnel down and router-probing failure use a red banner with white
 * text; every other state uses an orange banner with black text.
 *
 * [onReclaim] — when non-null and [sessionStolen] is true, the entire banner becomes
 * tappable and fires this callback.
 *
 * [onConfigureExactAlarm] — same pattern for [exactAlarmMissing].
 */
@Composable
fun ConnectionBanner(
    isConnected: Boolean,
    modifier: Modifier = Modifier,
    offlineGapText: String? = null,
    sessionStolen: Boolean = false,
    onReclaim: (() -> Unit)? = null,
    tunnelDown: Boolean = false,
    noInternet: Boolean = false,
    exactAlarmMissing: Boolean = false,
    onConfigureExactAlarm: (() -> Unit)? = null,
    nextRetryAtMs: Long? = null,
    routerCycling: TunnelSelectionProgress? = null,
    routerNoMethod: Boolean = false,
) {
    // True right away for any explicit problem state; a plain disconnect only after
    // a short grace period.
    val showReconnectingBanner by produceState(
        initialValue = false,
        isConnected,
        noInternet,
        tunnelDown,
        sessionStolen,
        exactAlarmMissing,
        offlineGapText,
        routerCycling,
        routerNoMethod,
    ) {
        // High-priority states show the banner now, connected or not
        if (noInternet || tunnelDown || sessionStolen || exactAlarmMissing || offlineGapText != null || routerCycling != null || routerNoMethod) {
            value = true
        } else if (!isConnected) {
            // produceState restarts this block whenever a key changes, so a reconnect within 1.5 s
            // cancels the delay before value is ever set to true and the banner never appears.
            delay(1500L)
            value = true
        } else {
            // Reached only when connected with no problem state, which hides a banner shown
            // earlier for a plain disconnect.
            value = false
        }
    }
    // The explicit states are tested here as well as inside produceState, because produceState
    // updates one frame late and the banner would otherwise lag them.
    val showBanner = noInternet
        || tunnelDown
        || sessionStolen
        || exactAlarmMissing
        || routerCycling != null
        || routerNoMethod
        || showReconnectingBanner
        || offlineGapText != null

    // Live countdown until the next reconnect attempt fires (absolute wall-clock
    // time). Null target means no scheduled retry.
    val countdownSeconds = remember(nextRetryAtMs) {
        // Seeded synchronously so the first frame already shows a number rather than waiting for
        // the effect. A target 2.9 s ahead gives 2, because integer division truncates; a target
        // in the past is clamped to 0.
        mutableStateOf(nextRetryAtMs?.let { ((it - System.currentTimeMillis()) / 1000L).toInt().coerceAtLeast(0) })
    }
    // Keyed on the target, so a new retry time cancels the old loop and starts a fresh one; a null
    // target leaves the last value unchanged.
    LaunchedEffect(nextRetryAtMs) {
        val target = nextRetryAtMs ?: return@LaunchedEffect
        while (true) {
            val remaining = ((target - System.currentTimeMillis()) / 1000L).toInt().coerceAtLeast(0)
            countdownSeconds.value = remaining
            // Stopping at zero ends the loop. The else branch below then falls back to the plain
            // reconnecting text, because a count of 0 is not shown.
            if (remaining <= 0) break
            // Polling every half second keeps the displayed second within about 0.5 s of the real
            // remaining time.
            delay(500L)
        }
    }

    AnimatedVisibility(
        visible = showBanner,
        enter = expandVertically(), exit = shrinkVertically(),
    ) {
        // The spinner only accompanies the plain disconnected state, so it never appears next to
        // an explicit problem message.
        val showSpinner = !noInternet && !tunnelDown && !sessionStolen && !exactAlarmMissing && !routerNoMethod && routerCycling == null && !isConnected && offlineGapText == null
        
        val isRedBanner = noInternet || tunnelDown || routerNoMethod
        val bgColor = if (isRedBanner) PhantomTheme.colors.red else PhantomTheme.colors.orange
        val fgColor = if (isRedBanner) Color.White else Color.Black

        // Tapping the banner is only offered for states the user can act on.
        val onTap: (() -> Unit)? = when {
            // Session-stolen is checked before exact-alarm, so when both are true a tap goes to
            // reclaim, which matches the text priority below.
            sessionStolen && onReclaim != null -> onReclaim
            exactAlarmMissing && onConfigureExactAlarm != null -> onConfigureExactAlarm
            else -> null
        }
        val base = modifier
            .fillMaxWidth()
            .background(bgColor)

        Row(
            modifier = (if (onTap != null) base.hapticClickable { onTap() } else base)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showSpinner) {
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    color = Color.Black,
                    strokeWidth = 2.dp,
                    trackColor = Color.Black.copy(alpha = 0.2f),
                    strokeCap = StrokeCap.Round,
                )
                Spacer(Modifier.width(6.dp))
            }
            // The order of these branches sets text priority; it must stay consistent with the
            // colour and tap rules above.
            val text = when {
                noInternet -> stringResource(R.string.connection_no_internet)
                tunnelDown -> stringResource(R.string.connection_tunnel_down)
                sessionStolen -> stringResource(R.string.connection_session_stolen)
                exactAlarmMissing -> stringResource(R.string.connection_exact_alarm_missing)
                routerNoMethod -> stringResource(R.string.connection_no_method_works)
                routerCycling != null -> stringResource(
                    R.string.connection_cycling_methods,
                    routerCycling.current,
                    routerCycling.total,
                )
                offlineGapText != null -> offlineGapText
                else -> {
                    // Despite the name, this holds whole seconds, not centiseconds.
                    val centiSec = countdownSeconds.value
                    if (centiSec != null && centiSec > 0)
                        stringResource(R.string.connection_reconnecting_in_seconds, centiSec)
                    else
                        stringResource(R.string.connection_reconnecting)
                }
            }
            Text(
                text = text,
                color = fgColor,
                style = PhantomTypography.caption,
            )
        }
    }
}
