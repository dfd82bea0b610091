package org.evvato.sync.ui.screens.call

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/** A call control with an on/off state: drawn in [activeColor] while on, else [inactiveContentColor]. */
@Composable
internal fun ToggleCallButton(
    icon: ImageVector,
    isActive: Boolean,
    label: String,
    activeColor: Color,
    inactiveContentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val color = if (isActive) activeColor else inactiveContentColor
    CircleCallButton(icon = icon, borderColor = color, iconColor = color, label = label, onClick = onClick, modifier = modifier)
}

/** Small round button at the top of the call screens that shrinks the call to its bubble. */
@Composable
internal fun CallScreenMinimizeButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(Spacing.circleButtonSmall)
            .clip(CircleShape)
            .hapticClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(PhantomIcons.chevronDown, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The contact's avatar with rings in [ringColor] that, when [pulseRings], grow and fade on [infiniteTransition]. */
@Composable
internal fun PulseRingsAvatar(
    name: String,
    id: String,
    photoUrl: String?,
    shielded: Boolean,
    deleted: Boolean,
    ringColor: Color,
    infiniteTransition: InfiniteTransition,
    pulseRings: Boolean = true,
) {
    val pulse by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2000, easing = LinearEasing), RepeatMode.Restart),
        label = "pulse_rings",
    )
    Box(modifier = Modifier.size(180.dp), contentAlignment = Alignment.Center) {
        if (pulseRings) {
            listOf(0f, 0.5f).forEach { offset ->
                val phase = (pulse + offset) % 1f
                Box(
                    Modifier
                        .size(120.dp)
                        .graphicsLayer(scaleX = 1f + phase * 0.5f, scaleY = 1f + phase * 0.5f, alpha = 1f - phase)
                        .border(1.5.dp, ringColor, CircleShape)
                )
            }
        }
        Avatar(name = name, size = 120.dp, photoUrl = photoUrl, userId = id, shielded = shielded, deleted = deleted)
    }
}
