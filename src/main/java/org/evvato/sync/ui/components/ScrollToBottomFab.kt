/*
 * Draws a round scroll-to-bottom button that animates in and out with the visible flag and passes
 * taps to onClick through hapticClickable. An outer Box stacks a themed circle holding a chevron
 * icon and, when newMessageCount is positive, a small green count badge pinned to its top-end
 * corner. Theme colors are read once at the top and used by the animated content.
 */
package org.evvato.sync.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/**
 * [ScrollToBottomFab] — scroll-to-bottom floater.
 *
 *   Large circle button, surfaceContainerHigh fill + outlineVariant 2 dp ring.
 *   Chevron-down icon tinted onSurfaceVariant.
 *   A green badge at the top-end corner shows [newMessageCount] when it is
 *   > 0, capped at "99+", in bold mono micro type.
 *
 *   Fades and scales in/out with [visible].
 */
@Composable
public fun ScrollToBottomFab(
    visible: Boolean,
    newMessageCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    val green = PhantomTheme.colors.green
    // Fade and scale run together on both enter and exit. Once the exit animation finishes, the
    // content is removed from composition.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn() + scaleIn(),
        exit = fadeOut() + scaleOut(),
        modifier = modifier,
    ) {
        // The outer Box takes the size of the large circle. The badge's offset moves it 4 dp right
        // and 4 dp up without growing the box, so the badge overhangs the button's corner.
        Box(contentAlignment = Alignment.TopStart) {
            // The shadow comes before clip so the circular clip does not cut it away. The
            // background and border are then drawn inside that clip.
            Box(
                modifier = Modifier
                    .size(Spacing.circleButtonLarge)
                    .shadow(elevation = 4.dp, shape = CircleShape)
                    .clip(CircleShape)
                    .background(colors.surfaceContainerHigh)
                    .border(width = 2.dp, color = colors.outlineVariant, shape = CircleShape)
                    .hapticClickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                // With a null contentDescription, the icon has no spoken label of its own.
                Icon(
                    imageVector = PhantomIcons.chevronDown,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.circleButtonIconLarge),
                    tint = colors.onSurfaceVariant,
                )
            }
            // Green badge — top-end, 18 dp, only when there's something new.
            if (newMessageCount > 0) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 4.dp, y = (-4).dp)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(green),
                    contentAlignment = Alignment.Center,
                ) {
                    // Counts from 1 to 99 show as digits, so 7 gives "7". Anything above 99, such
                    // as 150, shows "99+", which keeps the text short enough for the 18 dp circle.
                    Text(
                        text = if (newMessageCount > 99) "99+" else newMessageCount.toString(),
                        style = PhantomTypography.monoMicro.copy(fontWeight = FontWeight.Bold),
                        color = Color.White,
                    )
                }
            }
        }
    }
}
