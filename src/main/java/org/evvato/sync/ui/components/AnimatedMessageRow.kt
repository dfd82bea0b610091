package org.evvato.sync.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.evvato.sync.ui.components.bubble.MessageGroupInfo
import org.evvato.sync.ui.theme.hapticCombinedClickable

/**
 * A single message row with a checkbox that slides in/out when selection mode
 * toggles, the bubble fitting up against it.
 */
internal class AnimatedMessageRow(
    private val isSelected: Boolean,
    private val colorScheme: androidx.compose.material3.ColorScheme,
    private val selectionMode: Boolean,
    private val onStartSelection: (org.evvato.sync.data.api.client.RComMessage) -> Unit,
    private val info: MessageGroupInfo,
    private val onToggleSelection: (org.evvato.sync.data.api.client.RComMessage) -> Unit,
    private val onSwipeReply: (org.evvato.sync.data.api.client.RComMessage) -> Unit,
    private val renderBubble: @Composable (
        info: MessageGroupInfo,
        isSelected: Boolean,
    ) -> Unit,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // The tint is applied only while the row is selected, so an unselected row adds no
        // background of its own.
        val bgModifier =
            if (isSelected) {
                Modifier.background(colorScheme.primary.copy(alpha = 0.1f))
            } else {
                Modifier
            }
        // Clicks sit on the whole row rather than the bubble, so tapping the checkbox area also
        // toggles selection.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(bgModifier)
                .hapticCombinedClickable(
                    onClick = remember(selectionMode, onStartSelection, info, onToggleSelection) {
                        ClickSelectionAction(
                            selectionMode = selectionMode,
                            onStartSelection = onStartSelection,
                            info = info,
                            onToggleSelection = onToggleSelection,
                        )
                    },
                    onLongClick = remember(selectionMode, onToggleSelection, info) {
                        LongClickSelectionAction(
                            selectionMode = selectionMode,
                            onToggleSelection = onToggleSelection,
                            info = info,
                        )
                    },
                ),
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
                // The indicator is drawn only while selection mode is on; the exit animation
                // shrinks it towards the start edge in 200 ms, faster than the 300 ms entry.
                SelectionIndicator(isSelected = isSelected)
            }

            // No reply during selection or on burned messages.
            val swipeEnabled = !selectionMode && !info.message.burned
            // The weight of 1 lets the swipe area take whatever width the checkbox leaves, so the
            // bubble stays against it while it animates.
            SwipeToReply(
                onReply = remember(onSwipeReply, info) {
                    SwipeReplyAction(onSwipeReply = onSwipeReply, info = info)
                },
                modifier = Modifier.weight(1f),
                enabled = swipeEnabled,
            ) {
                // The bubble receives the same selection flag as the row tint, keeping both in
                // step.
                renderBubble(info, isSelected)
            }
        }
    }
}
