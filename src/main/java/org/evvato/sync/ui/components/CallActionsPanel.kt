/*
 * Shows a panel with two call-action pills, video above audio, driven by the caller's visible
 * flag. One effect keyed on visible steps three local flags with short delays, so the pills enter
 * staggered and leave in reverse order. A second effect on the same key calls onDismiss after
 * three seconds of being shown. The panel never changes visible itself; it only forwards taps to
 * onVideoCall or onAudioCall and asks the caller to hide through onDismiss.
 */
package org.evvato.sync.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.evvato.sync.R
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing

/**
 * Toggleable call action buttons.
 * Expands with video (top) and audio (bottom) staggered, collapses with reversed order.
 */
@Composable
fun CallActionsPanel(
    visible: Boolean,
    onAudioCall: () -> Unit,
    onVideoCall: () -> Unit,
    onDismiss: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Each pill has its own flag, so the pills can lag behind visible; fadingOut keeps the column
    // composed until the exit fades end.
    var showVideo by remember { mutableStateOf(false) }
    var showAudio by remember { mutableStateOf(false) }
    var fadingOut by remember { mutableStateOf(false) }

    // Because the effect is keyed on visible, a flip cancels the running sequence, and the other
    // branch starts from whatever flags are already set. Traced: on show, video appears at 0 ms
    // and audio at 60 ms; on hide, audio clears at 0 ms, video at 120 ms and fadingOut at 420 ms.
    LaunchedEffect(visible) {
        if (visible) {
            // This is set on show so that a later hide keeps the column alive through the fades,
            // even after both pill flags are false.
            fadingOut = true
            showVideo = true
            delay(60)
            showAudio = true
        } else {
            showAudio = false
            delay(120)
            showVideo = false
            delay(300)
            fadingOut = false
        }
    }

    // 3-second auto-dismiss
    LaunchedEffect(visible) {
        // Each change of visible restarts this effect and cancels a pending timer, so onDismiss
        // fires only after three seconds shown without a flip.
        if (visible) {
            delay(3000)
            onDismiss()
        }
    }

    // The column stays composed while either pill is still shown or fading out, so collapsing can finish:
    // showAudio clears first, showVideo clears 120 ms later, and the 300 ms fade-outs then complete.
    if (showVideo || showAudio || fadingOut || visible) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.screenHorizontal),
            verticalArrangement = Arrangement.spacedBy(Spacing.gap12),
        ) {
            // The lambda { -it } starts the slide one full pill height above its resting place.
            // The fade-in takes 120 ms, the slide 180 ms and the fade-out 300 ms.
            AnimatedVisibility(
                visible = showVideo,
                enter = fadeIn(tween(120)) +
                        slideInVertically(tween(180)) { -it },
                exit = fadeOut(tween(300)),
            ) {
                CallActionPill(
                    icon = PhantomIcons.video,
                    label = stringResource(R.string.call_video),
                    onClick = onVideoCall,
                )
            }

            // These specs match the video pill, so only the timing of showAudio makes the two
            // pills stagger.
            AnimatedVisibility(
                visible = showAudio,
                enter = fadeIn(tween(120)) +
                        slideInVertically(tween(180)) { -it },
                exit = fadeOut(tween(300)),
            ) {
                CallActionPill(
                    icon = PhantomIcons.phone,
                    label = stringResource(R.string.call_audio),
                    onClick = onAudioCall,
                )
            }
        }
    }
}

@Composable
private fun CallActionPill(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // The clip comes before the background so the fill takes the pill shape. The click modifier
    // sits before the padding, so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(Shapes.pill)
            .background(cs.surfaceContainerHigh)
            .border(2.dp, cs.outlineVariant, Shapes.pill)
            .hapticClickable(onClick = onClick)
            .padding(horizontal = Spacing.gap16),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The content description is null because the Text beside the icon already names the
        // action.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(Spacing.iconMedium),
            tint = cs.primary,
        )
        Spacer(Modifier.width(Spacing.gap12))
        Text(
            text = label,
            style = PhantomTypography.subtitle,
            color = cs.onSurface,
        )
    }
}
