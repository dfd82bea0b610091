/*
 * Compose buttons that share one pattern: each of the first three remembers a
 * MutableInteractionSource, reads its pressed state, and animates a scale toward 0.97 while
 * pressed and enabled. That same source goes to hapticClickable, so the presses it records drive
 * the animation. A disabled button is drawn at half alpha and gets no ripple. GhostButton is only
 * clickable text, with no press animation and no enabled flag.
 */
package org.evvato.sync.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ripple
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.glowShadow
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.withHexAlpha

/** CTA button — semi-transparent bg, accent border. */
@Composable
fun CtaButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    accentColor: Color? = null,
    icon: @Composable (() -> Unit)? = null,
    contentAlignment: Alignment = Alignment.Center,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // A null accentColor falls back to the theme's primary, so the border and text follow the
    // theme unless a caller overrides them.
    val accent = accentColor ?: colors.primary
    // Remembered so the source survives recomposition. isPressed only reflects interactions
    // emitted into this instance, which is why it is the one handed to hapticClickable below.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Pressed and enabled gives a target of 0.97, reached over 100 ms; on release it animates back
    // to 1. A disabled button stays at 1 even while touched.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.97f else 1f,
        animationSpec = tween(100),
        label = "cta_scale",
    )

    // bg = surfaceContainer @ 70%, border = 2dp accent @ alpha 0x60
    val bgColor = colors.surfaceContainer.copy(alpha = 0.7f)
    // When disabled, both border and text switch to neutral theme colors instead of a dimmed
    // accent. The 0.5 alpha below is applied on top of that.
    val borderColor = if (enabled) accent.withHexAlpha(0x60) else colors.outlineVariant
    val textColor = if (enabled) accent else colors.onSurfaceVariant

    // The caller's modifier comes first, so any size it sets bounds the fillMaxWidth and 48 dp
    // height that follow. clip precedes background so the fill takes the Shapes.medium corners.
    // padding is last, so it insets only the content, not the click area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .scale(pressScale)
            .alpha(if (!enabled) 0.5f else 1f)
            .clip(Shapes.medium)
            .background(bgColor)
            .border(2.dp, borderColor, Shapes.medium)
            .hapticClickable(
                interactionSource = interactionSource,
                enabled = enabled,
                indication = if (enabled) ripple() else null,
                onClick = onClick,
            )
            .padding(horizontal = Spacing.gap16),
        contentAlignment = contentAlignment,
    ) {
        // The icon, if given, sits before the text with an 8 dp gap; without it the row holds the
        // text alone.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) icon()
            // One line with an ellipsis and no soft wrap keeps long labels inside the fixed 48 dp
            // height.
            Text(
                text = text,
                color = textColor,
                style = PhantomTypography.actionButton,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}

/** Primary button — filled with the primary color, white text, glow shadow. */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: @Composable (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Same press animation as CtaButton, with its own label for animation tooling.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.97f else 1f,
        animationSpec = tween(100),
        label = "primary_scale",
    )
    // glowShadow comes before clip so the glow is drawn outside the clipped shape rather than cut
    // off by it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .scale(pressScale)
            .alpha(if (!enabled) 0.5f else 1f)
            .glowShadow(colors.primary.copy(alpha = 0.2f), blurRadius = 16.dp, cornerRadius = 10.dp)
            .clip(Shapes.medium)
            .background(colors.primary)
            .hapticClickable(
                interactionSource = interactionSource,
                enabled = enabled,
                indication = if (enabled) ripple() else null,
                onClick = onClick,
            )
            .padding(horizontal = Spacing.gap16),
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) icon()
            // The text stays white whether or not the button is enabled; only the 0.5 alpha marks
            // the disabled state.
            Text(
                text = text,
                color = Color.White,
                style = PhantomTypography.uiLabelStrong,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}

/** Secondary CTA Button — bordered outline. */
@Composable
fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.97f else 1f,
        animationSpec = tween(100),
        label = "secondary_scale",
    )
    // Unlike CtaButton, the border and text colors do not change with enabled. Disabled shows only
    // through the alpha and the missing ripple.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .scale(pressScale)
            .alpha(if (!enabled) 0.5f else 1f)
            .clip(Shapes.medium)
            .background(colors.surfaceContainer.copy(alpha = 0.7f))
            .border(2.dp, colors.outlineVariant, Shapes.medium)
            .hapticClickable(
                interactionSource = interactionSource,
                enabled = enabled,
                indication = if (enabled) ripple() else null,
                onClick = onClick,
            )
            .padding(horizontal = Spacing.gap16),
        contentAlignment = Alignment.Center,
    ) {
        // There is no icon slot here, so the label is placed straight in the Box, centered.
        Text(text = text, color = colors.onSurface, style = PhantomTypography.uiLabelStrong, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, softWrap = false)
    }
}

/** Ghost / Text Button style. No border. */
@Composable
fun GhostButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The 48 dp height sets the touch target, and wrapContentHeight then centers the text
    // vertically inside it. Because hapticClickable comes before padding, the horizontal padding
    // is part of the clickable area.
    Text(
        text = text,
        modifier = modifier
            .height(48.dp)
            .hapticClickable(onClick = onClick)
            .wrapContentHeight()
            .padding(horizontal = Spacing.gap8),
        style = PhantomTypography.subtitle.copy(color = color),
    )
}
