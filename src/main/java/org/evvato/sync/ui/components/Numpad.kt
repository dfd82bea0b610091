/*
 * Renders a PIN entry screen part: a row of dots whose fill follows a count supplied by the
 * caller, and a phone-style 3×4 keypad that reports taps only through callbacks. Neither
 * composable holds the PIN. The parent keeps the buffer, updates it from onDigit, onClear and
 * onBackspace, and feeds its length back into PinDots as enteredCount. Digit and icon keys give
 * the same press feedback: while pressed and enabled they shrink to 95% and turn border and
 * content to the primary color, and each accepted click fires a virtual-key haptic before its
 * callback. The enabled flag dims the whole pad to half alpha and turns off clicks on every key.
 */
package org.evvato.sync.ui.components

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import android.view.HapticFeedbackConstants
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes

/**
 * Circular dots that fill as the PIN is entered.
 * Driven only by [enteredCount] — no state of its own so the parent owns the PIN buffer.
 */
@Composable
fun PinDots(
    enteredCount: Int,
    modifier: Modifier = Modifier,
    totalDots: Int = 4,
    color: Color = PhantomTheme.colors.green,
    shakeOffset: Float = 0f
) {
    val density = LocalDensity.current
    val colorScheme = MaterialTheme.colorScheme

    // The Paint is remembered with color and density as keys, so it is rebuilt only when one of
    // them changes, not on every recomposition or draw. The blur radius is 16dp converted to
    // pixels, for example 48px at density 3.
    val glowPaint = remember(color, density) {
        Paint().apply {
            isAntiAlias = true
            // Blurred glow at 80% alpha
            setColor(color.copy(alpha = 0.8f).toArgb())
            maskFilter = BlurMaskFilter(
                with(density) { 16.dp.toPx() },
                BlurMaskFilter.Blur.NORMAL
            )
        }
    }

    // shakeOffset moves the whole row horizontally in whole pixels. toInt truncates toward zero,
    // so 3.7 becomes 3 and -3.7 becomes -3. The value is read inside the offset lambda during
    // placement.
    Row(
        modifier = modifier
            .height(32.dp)
            .offset { IntOffset(shakeOffset.toInt(), 0) },
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A dot is filled when its index is below enteredCount. With enteredCount 2 and 4 dots,
        // indices 0 and 1 are filled. A count at or above totalDots fills every dot, and zero or a
        // negative count fills none.
        repeat(totalDots) { index ->
            val filled = index < enteredCount
            
            // Filled dots grow from 12dp to 16dp on a spring with damping 0.5, so they overshoot
            // slightly before settling. The index in the label keeps each dot's animation distinct
            // in tooling.
            val dotSize by animateDpAsState(
                targetValue = if (filled) 16.dp else 12.dp,
                animationSpec = spring(dampingRatio = 0.5f, stiffness = 800f),
                label = "dot_size_$index"
            )
            
            // Empty dots fade to transparent, so only their border ring stays visible.
            val dotColor by animateColorAsState(
                targetValue = if (filled) color else Color.Transparent,
                animationSpec = tween(150),
                label = "dot_color_$index"
            )
            
            // Empty dots use the outline color for their ring. Filled dots use the same color for
            // ring and fill, so the border blends into the dot.
            val borderColor by animateColorAsState(
                targetValue = if (filled) color else colorScheme.outline,
                animationSpec = tween(150),
                label = "dot_border_$index"
            )

            Box(
                modifier = Modifier
                    .size(16.dp), // Fixed container size for layout stability
                contentAlignment = Alignment.Center
            ) {
                // drawBehind comes before clip in the chain, so the blurred glow is drawn outside
                // the circular clip and spreads past the dot's edge. Clip, background and border
                // then paint the dot itself as a circle.
                Box(
                    modifier = Modifier
                        .size(dotSize)
                        .then(
                            if (filled) {
                                // The glow circle is centered on the dot and its radius is half
                                // the current animated width. The glow therefore grows with the
                                // size animation, and the blur mask softens it beyond that radius.
                                Modifier.drawBehind {
                                    drawContext.canvas.nativeCanvas.drawCircle(
                                        size.width / 2f,
                                        size.height / 2f,
                                        size.width / 2f,
                                        glowPaint
                                    )
                                }
                            } else Modifier
                        )
                        .clip(CircleShape)
                        .background(dotColor)
                        .border(2.dp, borderColor, CircleShape)
                )
            }
        }
    }
}

/**
 * Phantom-styled 0–9 numpad with X (clear) and Delete (backspace) keys.
 */
@Composable
fun Numpad(
    onDigit: (Int) -> Unit,
    onClear: () -> Unit,
    onBackspace: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Alpha is applied to the whole column, so every key dims together when the pad is disabled.
    Column(
        modifier = modifier.alpha(if (enabled) 1f else 0.5f),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        NumpadRow(listOf(1, 2, 3), onDigit, enabled)
        NumpadRow(listOf(4, 5, 6), onDigit, enabled)
        NumpadRow(listOf(7, 8, 9), onDigit, enabled)

        // The bottom row holds clear, 0 and backspace. The icon keys use the same 72×56 size and
        // spacing as the digit keys, so the columns line up with the rows above.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            NumpadIconButton(PhantomIcons.X, stringResource(R.string.cd_numpad_clear), onClear, enabled)
            NumpadDigitButton(0, { onDigit(0) }, enabled)
            NumpadIconButton(PhantomIcons.Delete, stringResource(R.string.cd_numpad_backspace), onBackspace, enabled)
        }
    }
}

@Composable
private fun NumpadRow(digits: List<Int>, onDigit: (Int) -> Unit, enabled: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each key gets its own lambda that captures its digit, so onDigit receives the value of
        // the key that was tapped.
        digits.forEach { digit ->
            NumpadDigitButton(digit, { onDigit(digit) }, enabled)
        }
    }
}

@Composable
private fun NumpadDigitButton(digit: Int, onClick: () -> Unit, enabled: Boolean) {
    val colorScheme = MaterialTheme.colorScheme
    val view = LocalView.current
    // The interaction source is remembered per key and passed to clickable, so isPressed tracks
    // only this key. With indication set to null, these animations are the only press feedback and
    // no ripple is drawn.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    
    // Press effects apply only when enabled is true. A disabled key keeps full scale and
    // outlineVariant colors even if press interactions are reported.
    val scale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.95f else 1f,
        animationSpec = tween(100),
        label = "numpad_scale"
    )
    
    val shape = Shapes.medium
    val borderColor by animateColorAsState(
        targetValue = if (isPressed && enabled) colorScheme.primary else colorScheme.outlineVariant,
        animationSpec = tween(100),
        label = "numpad_border"
    )
    // The content color has the same target as the border, so the digit and the border change
    // color together.
    val contentColor by animateColorAsState(
        targetValue = if (isPressed && enabled) colorScheme.primary else colorScheme.outlineVariant,
        animationSpec = tween(100),
        label = "numpad_content"
    )

    // scale is applied before clip, background and border, so the whole key shrinks including its
    // border. clip comes before background, so the translucent fill takes the rounded medium
    // shape.
    Box(
        modifier = Modifier
            .size(width = 72.dp, height = 56.dp)
            .scale(scale)
            .clip(shape)
            .background(colorScheme.surfaceContainer.copy(alpha = 0.7f))
            .border(2.dp, borderColor, shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = {
                    view.performHapticFeedback(
                        HapticFeedbackConstants.VIRTUAL_KEY,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                    )
                    onClick()
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // The digit is shown in the mono style at 22sp, so every number key has the same glyph
        // width.
        Text(
            text = digit.toString(),
            color = contentColor,
            style = PhantomTypography.mono.copy(fontSize = 22.sp)
        )
    }
}

/**
 * Same press, haptic and layout behavior as NumpadDigitButton, but the key shows a tinted icon
 * instead of a digit.
 */
@Composable
private fun NumpadIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    enabled: Boolean
) {
    val colorScheme = MaterialTheme.colorScheme
    val view = LocalView.current
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    
    val scale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.95f else 1f,
        animationSpec = tween(100),
        label = "numpad_icon_scale"
    )

    val shape = Shapes.medium
    val borderColor by animateColorAsState(
        targetValue = if (isPressed && enabled) colorScheme.primary else colorScheme.outlineVariant,
        animationSpec = tween(100),
        label = "numpad_icon_border"
    )
    val contentColor by animateColorAsState(
        targetValue = if (isPressed && enabled) colorScheme.primary else colorScheme.outlineVariant,
        animationSpec = tween(100),
        label = "numpad_icon_content"
    )

    Box(
        modifier = Modifier
            .size(width = 72.dp, height = 56.dp)
            .scale(scale)
            .clip(shape)
            .background(colorScheme.surfaceContainer.copy(alpha = 0.7f))
            .border(2.dp, borderColor, shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = {
                    view.performHapticFeedback(
                        HapticFeedbackConstants.VIRTUAL_KEY,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                    )
                    onClick()
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // contentDescription labels the icon for accessibility services, and the tint follows the
        // same animated pressed color as the border.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(30.dp),
            tint = contentColor
        )
        PlaceholderWord(contentDescription, contentColor)
    }
}
