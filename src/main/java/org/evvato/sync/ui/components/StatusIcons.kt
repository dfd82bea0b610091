/*
 * Maps a MessageStatus to exactly one Material Icon by choosing a vector, a localized content
 * description and a tint in a single when block. Every branch extends the caller's modifier with
 * the same 16dp size. Only SENDING creates animation state: an infinite transition drives a
 * rotation angle that is applied to the clock at draw time. SENT and DELIVERED use the
 * caller-supplied dimColor, while READ and FAILED take fixed colors from PhantomTheme.
 */
package org.evvato.sync.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.evvato.sync.R
import org.evvato.sync.data.model.MessageStatus
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme

/**
 * Icon showing the delivery status of a message.
 *
 * Status meanings:
 *   SENDING   – spinner clock, dimmed
 *   SENT      – single checkmark, dimmed
 *   DELIVERED – double checkmark, dimmed
 *   READ      – double checkmark, green
 *   FAILED    – alert-triangle, red
 */
@Composable
fun MessageStatusIcon(
    status: MessageStatus,
    modifier: Modifier = Modifier,
    dimColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
) {
    val colors = MaterialTheme.colorScheme
    val phantomColors = PhantomTheme.colors
    // All five branches use this one value, so every status icon takes up the same square and
    // switching status does not change the icon's footprint.
    val size = 16.dp

    when (status) {
        MessageStatus.SENDING -> {
            // The transition is remembered only while the SENDING branch is in composition. When
            // the status moves on, the branch leaves composition and the animation state is
            // dropped with it.
            val infiniteTransition = rememberInfiniteTransition(label = "status-spinner")
            // Linear easing with Restart jumps from 360 back to 0, which is the same angle, so the
            // spin looks seamless at one full turn every 1200 ms.
            val rotation by infiniteTransition.animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 1200, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                ),
                label = "status-spinner-angle",
            )
            // The rotation delegate is read inside the graphicsLayer lambda, so each animation
            // frame updates the layer's draw phase instead of recomposing this Icon.
            Icon(
                imageVector = PhantomIcons.clock,
                contentDescription = stringResource(R.string.cd_status_sending),
                modifier = modifier
                    .size(size)
                    .graphicsLayer { rotationZ = rotation },
                tint = dimColor,
            )
        }

        MessageStatus.SENT -> {
            Icon(
                imageVector = PhantomIcons.check,
                contentDescription = stringResource(R.string.cd_status_sent),
                modifier = modifier.size(size),
                tint = dimColor,
            )
        }

        MessageStatus.DELIVERED -> {
            Icon(
                imageVector = PhantomIcons.checkCheck,
                contentDescription = stringResource(R.string.cd_status_delivered),
                modifier = modifier.size(size),
                tint = dimColor,
            )
        }

        // Uses the same double-check vector as DELIVERED, so tint and content description are the
        // only differences between the two states.
        MessageStatus.READ -> {
            Icon(
                imageVector = PhantomIcons.checkCheck,
                contentDescription = stringResource(R.string.cd_status_read),
                modifier = modifier.size(size),
                tint = phantomColors.green,
            )
        }

        // The tint comes from the theme rather than dimColor, so callers cannot dim the failure
        // marker.
        MessageStatus.FAILED -> {
            Icon(
                imageVector = PhantomIcons.alertTriangle,
                contentDescription = stringResource(R.string.cd_status_failed),
                modifier = modifier.size(size),
                tint = phantomColors.red,
            )
        }
    }
}
