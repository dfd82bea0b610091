/*
 * Renders the full-screen outgoing-call view: a minimize button pinned at the top, then a centered
 * column with a pulsing avatar, the contact name, a blinking calling indicator, an encryption
 * caption and a red cancel button. While the screen is in composition, the hardware volume keys go
 * to the voice-call stream, and the previous stream is restored when the screen leaves. One
 * infinite transition is created here and shared: it drives the icon's blink and is also passed to
 * the avatar. Ending and minimizing are not handled here; both go straight to the caller's
 * callbacks.
 */
package org.evvato.sync.ui.screens.call

import android.media.AudioManager
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.components.permission.findActivity
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/**
 * The flags hold no state of their own; they only choose the ring color and the cancel icon, and
 * contactDeleted and contactShielded are also passed on to the avatar.
 */
@Composable
fun CallOutgoingScreen(
    contactName: String,
    contactId: String,
    contactPhotoUrl: String? = null,
    contactShielded: Boolean = false,
    contactDeleted: Boolean = false,
    isVideo: Boolean = false,
    onEnd: () -> Unit,
    onMinimize: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors

    // Lock hardware volume to voice/call stream for the duration of this screen.
    val view = LocalView.current
    // Because the effect is keyed on Unit, it runs once on entry and its onDispose runs once on
    // exit, so prev keeps the stream that was active before the screen appeared, even across
    // recompositions with new arguments.
    DisposableEffect(Unit) {
        val activity = view.context.findActivity()
        // If no activity is found, prev falls back to USE_DEFAULT_STREAM_TYPE, and the safe calls
        // skip both setting and restoring the stream.
        val prev = activity?.volumeControlStream ?: AudioManager.USE_DEFAULT_STREAM_TYPE
        activity?.volumeControlStream = AudioManager.STREAM_VOICE_CALL
        onDispose { activity?.volumeControlStream = prev }
    }

    // Dismiss any open keyboard
    DismissImeOnAppear()

    // Blinky radio signal — 1500ms, 0.4/0.6 cubic bezier easing, repeatable reverse
    val infiniteTransition = rememberInfiniteTransition(label = "call_outgoing")
    // The alpha goes from 1 to 0.3 in 1500 ms and then reverses, so one full fade-out and fade-in
    // takes 3000 ms.
    val blinkAlpha by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 0.3f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1500, easing = CubicBezierEasing(0.4f, 0f, 0.6f, 1f)),
            repeatMode = RepeatMode.Reverse
        ),
        label = "blink"
    )

    // The outer box layers the minimize button over the column; the column fills the whole box, so
    // its content stays centered on the full screen whatever the button's size.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Box(modifier = Modifier.fillMaxWidth().padding(top = Spacing.gap16), contentAlignment = Alignment.TopCenter) {
            CallScreenMinimizeButton(onMinimize)
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Pulse rings around avatar
            PulseRingsAvatar(
                name = contactName,
                id = contactId,
                photoUrl = contactPhotoUrl,
                shielded = contactShielded,
                deleted = contactDeleted,
                ringColor = when {
                    // The first true branch wins: a deleted contact is always red, a video call to
                    // a shielded contact gets accentBlue, and green applies only to voice calls
                    // with shielded, non-deleted contacts.
                    contactDeleted -> phantom.red
                    isVideo -> phantom.accentBlue
                    contactShielded -> phantom.green
                    else -> colorScheme.primary
                },
                infiniteTransition = infiniteTransition,
            )

            Spacer(Modifier.height(24.dp))

            // Contact name
            Text(contactName, color = colorScheme.onSurface, style = PhantomTypography.callNameAlt)

            Spacer(Modifier.height(Spacing.gap8))

            // Blinking radio icon + calling label
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Only this icon's layer fades, so the calling label beside it stays fully opaque;
                // contentDescription is null because that label already carries the meaning.
                Icon(PhantomIcons.radio, contentDescription = null, modifier = Modifier.size(14.dp).graphicsLayer(alpha = blinkAlpha),
                    tint = colorScheme.primary)
                Spacer(Modifier.width(6.dp))
                Text(
                    stringResource(R.string.calling_label),
                    color = colorScheme.primary,
                    style = PhantomTypography.uiLabel
                )
            }

            Spacer(Modifier.height(Spacing.gap12))

            // Encrypted relay caption
            Text(
                stringResource(R.string.call_encrypted_relay),
                color = colorScheme.onSurfaceVariant,
                style = PhantomTypography.caption,
            )

            // The cancel icon depends on isVideo alone: the deleted and shielded flags do not
            // change it, and a tap calls onEnd directly.
            Spacer(Modifier.height(40.dp))

            // Cancel button (red)
            CircleCallButton(
                icon = if (isVideo) PhantomIcons.videoOff else PhantomIcons.phoneOff,
                borderColor = phantom.red,
                iconColor = phantom.red,
                label = stringResource(R.string.call_cancel),
                onClick = onEnd,
            )
        }
    }
}
