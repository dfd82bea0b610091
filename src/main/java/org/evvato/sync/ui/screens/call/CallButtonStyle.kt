/*
 * Provides the shared round call-action button and a helper that dismisses the keyboard.
 * CircleCallButton reads LocalOnVideoCall. When that flag is true, it adds shadows so the button
 * stays legible over video: a text shadow on the caption, a blurred dark copy under the icon and a
 * glowing ring drawn by borderShadowModifier. When the flag is false, the button draws only a
 * plain bordered circle, icon and caption.
 */
package org.evvato.sync.ui.screens.call

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Clears focus and hides the soft keyboard when this composable first enters composition.
 */
@Composable
internal fun DismissImeOnAppear() {
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The Unit key runs this effect once each time the composable enters composition.
    // Recompositions do not rerun it. Passing force = true clears focus even when the focused
    // element would otherwise keep it.
    LaunchedEffect(Unit) {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }
}

/**
 * Defaults to false, so buttons look plain unless an ancestor provides true.
 */
val LocalOnVideoCall: androidx.compose.runtime.ProvidableCompositionLocal<Boolean> =
    compositionLocalOf { false }

/**
 * Renders a circular call-action button with icon and label.
 *
 * The button can adapt its visual treatment when used on video calls.
 *
 * @param icon Icon shown within the button.
 * @param borderColor Border and accent color of the button.
 * @param iconColor Icon tint color.
 * @param label Accessibility label and visible caption.
 * @param onClick Click callback.
 * @param modifier Layout modifier for the button container.
 * @param diameter Circle diameter.
 * @param iconSize Size of the inner icon.
 * @param labelColor Caption text color.
 * @param showLabel Whether the caption is displayed.
 */
@Composable
internal fun CircleCallButton(
    icon: ImageVector,
    borderColor: Color,
    iconColor: Color,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    diameter: androidx.compose.ui.unit.Dp = Spacing.callActionButton,
    iconSize: androidx.compose.ui.unit.Dp = Spacing.callActionIcon,
    labelColor: Color = iconColor,
    showLabel: Boolean = true
) {
    val onVideo = LocalOnVideoCall.current
    // Keyed on onVideo, so the Shadow is rebuilt only when the flag flips. It stays null off
    // video.
    val videoTextShadow = remember(onVideo) {
        if (onVideo) Shadow(
            Color.Black.copy(alpha = 0.8f),
            androidx.compose.ui.geometry.Offset.Zero,
            8f
        ) else null
    }
    // On video, the subtitle style is copied with the shadow added. Otherwise the subtitle style
    // is used unchanged.
    val labelStyle = remember(videoTextShadow) {
        videoTextShadow?.let { shadow -> PhantomTypography.subtitle.copy(shadow = shadow) }
            ?: PhantomTypography.subtitle
    }
    Column(
        modifier = modifier.semantics(mergeDescendants = true) {
            contentDescription = label
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The shadow modifier sits before border and clip in the chain. Its drawBehind therefore
        // paints under the border stroke, and the clip does not cut off the glow outside the
        // circle.
        val shadowModifier = if (onVideo) borderShadowModifier(borderColor) else Modifier
        Box(
            modifier = Modifier
                .size(diameter)
                .then(shadowModifier)
                .border(1.2.dp, borderColor, CircleShape)
                .clip(CircleShape)
                .hapticClickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // A blurred, translucent black copy of the icon is drawn first, so the sharp tinted
            // icon sits on top of a soft dark halo. Unbounded edges let the blur spread past the
            // icon's bounds.
            if (onVideo) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize).blur(
                        radius = 2.dp,
                        edgeTreatment = androidx.compose.ui.draw.BlurredEdgeTreatment.Unbounded
                    ),
                    tint = Color.Black.copy(alpha = 0.7f)
                )
            }
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = iconColor
            )
        }
        if (showLabel) {
            Spacer(Modifier.height(Spacing.gap8))
            Text(text = label, color = labelColor, style = labelStyle)
        }
    }
}

/**
 * drawWithCache builds the Paint once per size or density change and reuses it on every frame.
 */
private fun borderShadowModifier(color: Color): Modifier = Modifier.drawWithCache {
    val strokeWidthPx = 1.2.dp.toPx()
    val shadowRadiusPx = 6.dp.toPx()
    val inset = 1.dp.toPx()
    // The framework Paint is used because setShadowLayer, which gives the blurred black glow
    // around the stroke, is available on the platform Paint.
    val paint = Paint().asFrameworkPaint().apply {
        isAntiAlias = true
        style = android.graphics.Paint.Style.STROKE
        this.strokeWidth = strokeWidthPx
        this.color = color.toArgb()
        setShadowLayer(shadowRadiusPx, 0f, 0f, Color.Black.copy(alpha = 0.7f).toArgb())
    }
    onDrawBehind {
        val canvas = drawContext.canvas.nativeCanvas
        // The radius uses the width only, which relies on the square Box from size(diameter). For
        // example, with a 56 px width and a 1 px inset, the ring is centred at radius 27, so the
        // 1.2 px stroke stays just inside the border.
        canvas.drawCircle(
            size.width / 2f,
            size.height / 2f,
            size.width / 2f - inset,
            paint
        )
    }
}
