/*
 * Two composables read CallManager's callInfo flow: one decides whether the minimized call bubble
 * should show, and the other draws it. Each collects the flow on its own, so both recompose on
 * every emission. The bubble picks its icon and colour from the call media and its text from the
 * call state. Tapping the bubble body calls onExpand, while the mic icon calls toggleMute and
 * reflects isMuted only after the flow emits again.
 */
package org.evvato.sync.ui.components.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.evvato.sync.R
import org.evvato.sync.call.CallManager
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Whether the minimized call bubble should be visible: the call is in an
 * on-going state (and actually minimized).
 */
@Composable
fun rememberCallBubbleVisible(callManager: CallManager): Boolean {
    val callInfo by callManager.callInfo.collectAsState()
    // The minimized flag is checked first, so a call that is not minimized hides the bubble
    // whatever its state. Any state other than the three listed also hides it.
    if (!callInfo.isMinimized) return false
    return when (callInfo.state) {
        CallManager.CallState.INCOMING,
        CallManager.CallState.OUTGOING,
        CallManager.CallState.ACTIVE -> true
        else -> false
    }
}

/**
 * Bubble for a minimized call, read directly from [CallManager].
 *
 * Tapping the bubble calls [onExpand]; the trailing mic icon toggles mute in place.
 */
@Composable
fun CallMinimizedBubble(callManager: CallManager, onExpand: () -> Unit) {
    val callInfo by callManager.callInfo.collectAsState()
    val phantom = PhantomTheme.colors

    /** Elapsed seconds since callInfo.startTime, refreshed every second. */
    val durationSeconds by produceState(0, callInfo.startTime) {
        while (true) {
            // A startTime of zero or less shows 0. Otherwise the seconds are truncated: a call
            // started 125,400 ms ago gives 125. The coroutine restarts whenever startTime changes.
            value = if (callInfo.startTime > 0) {
                ((System.currentTimeMillis() - callInfo.startTime) / 1000).toInt()
            } else 0
            delay(1000)
        }
    }

    // 125 seconds gives m = 2 and s = 5, so timerText is "02:05". Minutes are not folded into
    // hours, so 3725 seconds shows "62:05".
    val m = durationSeconds / 60
    val s = durationSeconds % 60
    val timerText = "%02d:%02d".format(m, s)

    /** Bubble color follows the call media (accent blue for video, green for voice). */
    val indicatorColor: Color = if (callInfo.isVideo) phantom.accentBlue else phantom.green

    /** Bubble text for the current call state. */
    val line2Text = when (callInfo.state) {
        // Only ACTIVE shows the timer, even though the ticker keeps running in every state.
        CallManager.CallState.ACTIVE ->
            "${callInfo.remoteNickname} · $timerText"
        CallManager.CallState.OUTGOING ->
            "${stringResource(R.string.call_direction_outgoing)} · ${callInfo.remoteNickname}"
        CallManager.CallState.INCOMING ->
            "${stringResource(R.string.call_direction_incoming)} · ${callInfo.remoteNickname}"
        else -> callInfo.remoteNickname
    }

    /** Half-transparent bubble background. */
    val tint = indicatorColor.copy(alpha = 0.5f)

    // The outer padding sits before clip and clickable, so the screen margin stays outside the
    // tinted, tappable area. The inner padding comes after them, so the space around the content
    // stays tappable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = Spacing.screenHorizontal, top = 6.dp, end = Spacing.screenHorizontal)
            .clip(Shapes.callBubble)
            .background(tint)
            .hapticClickable(onClick = onExpand)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.gap8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val callIcon =
                if (callInfo.isVideo) PhantomIcons.video else PhantomIcons.phone
            Icon(
                imageVector = callIcon,
                contentDescription = null,
                modifier = Modifier.size(Spacing.iconLarge),
                tint = Color.White,
            )

            // weight(1f) gives the text whatever width the two fixed-size icons leave. With no
            // wrapping, long nicknames are cut to one ellipsized line.
            Text(
                text = line2Text,
                style = PhantomTypography.subtitle.copy(color = Color.White),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )

            val micIcon = if (callInfo.isMuted) PhantomIcons.micOff else PhantomIcons.mic

            // The icon has its own clickable, so a tap on it goes to its handler and not to the
            // bubble's onExpand. remember(callManager) keeps the same lambda across recompositions
            // until the manager changes.
            Icon(
                imageVector = micIcon,
                contentDescription = null,
                modifier = Modifier
                    .size(Spacing.iconLarge)
                    .hapticClickable(onClick = remember(callManager) {
                        { callManager.toggleMute() }
                    }),
                tint = Color.White,
            )
        }
    }
}
