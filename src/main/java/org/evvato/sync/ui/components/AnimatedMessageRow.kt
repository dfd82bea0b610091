/*
 * Renders one chat message row as a full-width Row that tints itself when selected and passes taps
 * and long presses to the caller. An animated selection indicator sits on its left, and the
 * caller's content is wrapped in SwipeToReply, which takes the remaining width. Two flags drive
 * it: selectionMode decides whether the indicator is shown, and isSelected decides the indicator's
 * fill and the row tint.
 */
package org.evvato.sync.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.PhantomIcons
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.evvato.sync.data.model.MessageLike
import org.evvato.sync.ui.components.bubble.MessageGroupInfo
import org.evvato.sync.ui.theme.hapticCombinedClickable

/**
 * A single message row with a checkbox that slides in/out when selection mode
 * toggles, the bubble fitting up against it.
 */
@Composable
fun <T : MessageLike> MessageItem(
    item: MessageGroupInfo<T>,
    colorScheme: androidx.compose.material3.ColorScheme,
    selectionMode: Boolean,
    isSelected: Boolean,
    onLongPress: () -> Unit,
    onTap: () -> Unit,
    onSwipeReply: () -> Unit,
    content: @Composable () -> Unit,
) {
    // A selected row gets the primary colour at 10% alpha. Otherwise the bare Modifier is used, so
    // chaining it with then below adds nothing.
    val bgModifier =
        if (isSelected) {
            Modifier.background(colorScheme.primary.copy(alpha = 0.1f))
        } else {
            Modifier
        }
    // The tint is applied before the clickable, and the click handler is attached to the whole Row
    // rather than to the bubble alone.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(bgModifier)
            .hapticCombinedClickable(onClick = onTap, onLongClick = onLongPress),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Checkbox slides in from the left when selection mode starts,
        // slides back out when it ends.
        AnimatedVisibility(
            visible = selectionMode,
            enter = expandHorizontally(
                animationSpec = tween(durationMillis = 300, easing = EaseOutCubic),
                expandFrom = Alignment.Start,
            ) + fadeIn(
                animationSpec = tween(durationMillis = 300, easing = EaseOutCubic),
            ),
            exit = shrinkHorizontally(
                animationSpec = tween(durationMillis = 200, easing = EaseInCubic),
                shrinkTowards = Alignment.Start,
            ) + fadeOut(
                animationSpec = tween(durationMillis = 200, easing = EaseInCubic),
            ),
        ) {
            // The indicator stays composed only while it is visible or animating. It exits by
            // shrinking toward the start edge in 200 ms, faster than its 300 ms entrance.
            SelectionIndicator(isSelected = isSelected)
        }

        // No reply during selection or on burned messages.
        val swipeEnabled = !selectionMode && !item.message.burned
        // With weight(1f) the swipe container takes whatever width the indicator leaves. It
        // narrows as the checkbox expands in and widens again as it shrinks out.
        SwipeToReply(
            onSwipe = onSwipeReply,
            modifier = Modifier.weight(1f),
            enabled = swipeEnabled,
        ) {
            content()
        }
    }
}

/** Round check mark beside a message in selection mode, filled while the message is selected. */
@Composable
private fun SelectionIndicator(isSelected: Boolean) {
    // Colours come from the ambient MaterialTheme, not from the colorScheme passed to MessageItem.
    val colors = androidx.compose.material3.MaterialTheme.colorScheme
    // This is a 22 dp circle with 12 dp start padding. Clipping comes before the background, so
    // the fill is round. The 2 dp border uses primary when selected and outlineVariant otherwise.
    androidx.compose.foundation.layout.Box(
        Modifier.padding(start = 12.dp).size(22.dp).clip(CircleShape)
            .background(if (isSelected) colors.primary else colors.surfaceContainer)
            .border(2.dp, if (isSelected) colors.primary else colors.outlineVariant, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The 14 dp check icon is drawn only when selected and is tinted onPrimary so it contrasts
        // with the primary fill. Its null content description gives it no accessibility label.
        if (isSelected) androidx.compose.material3.Icon(PhantomIcons.check, null, Modifier.size(14.dp), tint = colors.onPrimary)
    }
}
