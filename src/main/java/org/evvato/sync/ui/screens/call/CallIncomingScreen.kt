/*
 * Renders the full-screen incoming-call overlay: a minimize button pinned at the top, and a
 * centered column with the avatar, name, blinking incoming label, relay caption and the
 * Decline/Accept pair. While the screen is shown, the volume keys control the voice-call stream,
 * and the previous stream comes back when it leaves composition. One infinite transition drives
 * both the icon blink and the avatar's pulse rings, so both run on the same clock. The screen
 * keeps no state of its own and reports accept, decline and minimize only through its three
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
 * Incoming call overlay.
 * Displays caller info with pulsing rings and Accept / Decline buttons.
 */
@Suppress("ReusedModifierInstance")
@Composable
fun CallIncomingScreen(
    contactName: String,
    contactId: String,
    contactPhotoUrl: String? = null,
    contactShielded: Boolean = false,
    contactDeleted: Boolean = false,
    isVideo: Boolean = false,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onMinimize: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors

    // Route volume keys to the call stream and clear any IME left over from the composer.
    val view = LocalView.current
    // Keyed on Unit, so the effect runs once when the screen enters composition and not on each
    // recomposition. The stream saved below is therefore always the one in use before this screen
    // changed it.
    DisposableEffect(Unit) {
        val activity = view.context.findActivity()
        // Saves the activity's current stream so onDispose can put it back. With no activity
        // found, the value falls back to USE_DEFAULT_STREAM_TYPE, and the null-safe calls make
        // both the set and the restore do nothing.
        val prev = activity?.volumeControlStream ?: AudioManager.USE_DEFAULT_STREAM_TYPE
        activity?.volumeControlStream = AudioManager.STREAM_VOICE_CALL
        onDispose { activity?.volumeControlStream = prev }
    }
    DismissImeOnAppear()

    // This transition is passed to PulseRingsAvatar below, so the rings and the blink share it
    // instead of each starting its own.
    val infiniteTransition = rememberInfiniteTransition(label = "call_incoming")

    // Blink cycle for the incoming-call icon
    val blinkAlpha by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = CubicBezierEasing(0.4f, 0f, 0.6f, 1f)),
            repeatMode = RepeatMode.Reverse
        ),
        label = "blink"
    )

    // Both children fill the screen, so the minimize button overlays the column and the column
    // centers on the whole screen, not on the space below the button.
    Box(modifier = Modifier.fillMaxSize()) {
        // Minimize button at top
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = Spacing.gap16),
            contentAlignment = Alignment.TopCenter
        ) {
            // This only forwards the tap to onMinimize. Nothing here ends or answers the call.
            CallScreenMinimizeButton(onClick = onMinimize)
        }

        // The ring color is chosen in priority order: deleted, then video, then voice. For
        // example, a deleted contact calling by video gets red rings, not blue.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Avatar with pulsing rings
            PulseRingsAvatar(
                name = contactName,
                id = contactId,
                photoUrl = contactPhotoUrl,
                shielded = contactShielded,
                deleted = contactDeleted,
                ringColor = if (contactDeleted) phantom.red else if (isVideo) phantom.accentBlue else phantom.green,
                infiniteTransition = infiniteTransition,
                pulseRings = true
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Contact name
            Text(
                text = contactName,
                color = colorScheme.onSurface,
                style = PhantomTypography.callNameAlt
            )

            Spacer(modifier = Modifier.height(Spacing.gap8))

            // Blinking "Incoming Call" label
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The alpha eases from 1 to 0.3 over 1500 ms and then reverses, so one full blink
                // takes 3 seconds. Applying it through graphicsLayer changes only the layer's
                // alpha, so the icon is not relaid out each frame.
                Icon(
                    PhantomIcons.phoneIncoming, null,
                    Modifier.size(14.dp).graphicsLayer(alpha = blinkAlpha),
                    tint = phantom.green
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    stringResource(R.string.incoming_call),
                    color = phantom.green,
                    style = PhantomTypography.uiLabel
                )
            }

            Spacer(modifier = Modifier.height(Spacing.gap12))

            Text(
                text = stringResource(R.string.call_encrypted_relay),
                color = colorScheme.onSurfaceVariant,
                style = PhantomTypography.caption
            )

            // This 104 dp gap pushes the buttons well below the caption, and the same 104 dp
            // separates Decline from Accept. Decline is always red. Accept is blue for video and
            // green for voice, matching the rings except when the contact is deleted.
            Spacer(modifier = Modifier.height(104.dp))

            // Accept / Decline buttons
            Row(
                horizontalArrangement = Arrangement.spacedBy(104.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Decline (red)
                CircleCallButton(
                    icon = if (isVideo) PhantomIcons.videoOff else PhantomIcons.phoneOff,
                    borderColor = phantom.red,
                    iconColor = phantom.red,
                    label = stringResource(R.string.decline),
                    onClick = onDecline
                )
                // Accept
                CircleCallButton(
                    icon = if (isVideo) PhantomIcons.video else PhantomIcons.phone,
                    borderColor = if (isVideo) phantom.accentBlue else phantom.green,
                    iconColor = if (isVideo) phantom.accentBlue else phantom.green,
                    label = stringResource(R.string.accept),
                    onClick = onAccept
                )
            }
        }
    }

}
