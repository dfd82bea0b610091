/*
 * Renders a message's reactions as a wrapping row of tappable pills, one per emoji, showing at
 * most three. ReactionRow filters and ranks the emoji-to-users map, then hands each survivor's
 * emoji and user count to ReactionPill. It binds the emoji into the caller's tap and long-press
 * callbacks. Each pill keeps its own scale animation, which pulses whenever its count changes, and
 * the count text slides up or down depending on whether it grew or shrank.
 */
package org.evvato.sync.ui.components.bubble

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvato.sync.ui.components.TgsReaction
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.hapticCombinedClickable

// At most this many distinct reaction chips render inside the bubble;
// overflow reactions simply aren't shown.
private const val MAX_VISIBLE_REACTIONS = 3

@Composable
fun ReactionRow(
    reactions: Map<String, List<String>>,   // emoji → userNames
    onReactionClick: ((String) -> Unit)? = null,
    onReactionLongClick: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Keep only reactions with at least one user, sorted by count desc,
    // limited to the first MAX_VISIBLE_REACTIONS entries.
    val visible = remember(reactions) {
        // Recomputed only when the reactions map differs from the previous one. Ties keep map
        // iteration order because the sort is stable. For example, {A:[x,y], B:[], C:[z]} gives
        // A(2), then C(1).
        reactions.entries
            .filter { it.value.isNotEmpty() }
            .sortedByDescending { it.value.size }
            .take(MAX_VISIBLE_REACTIONS)
    }

    // FlowRow so chips wrap onto a second line in a narrow column.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        for (entry in visible) {
            val emoji = entry.key
            val users = entry.value
            val count = users.size
            // The tap lambda is always non-null and does nothing when onReactionClick is null. The
            // long-press handler stays null when the caller gives none, instead of being wrapped
            // in an empty lambda.
            ReactionPill(
                emoji = emoji,
                count = count,
                onClick = { onReactionClick?.invoke(emoji) },
                onLongClick = onReactionLongClick?.let { { it(emoji) } }
            )
        }
    }
}

@Composable
private fun ReactionPill(
    emoji: String,
    count: Int,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    val c = MaterialTheme.colorScheme
    // Keyed by emoji, so if this slot starts showing a different emoji, the pill gets a fresh
    // Animatable at rest.
    val scaleAnim = remember(emoji) { Animatable(1f) }

    // Pulse on count change
    LaunchedEffect(count) {
        // The effect also runs on first composition, so a new pill pulses once. A further count
        // change cancels the running pulse, and this snap restarts it from 1f.
        scaleAnim.snapTo(1f)
        // A damping ratio of 0.2 overshoots 1.35 and wobbles. The stiffer, better-damped second
        // spring then settles the pill back to normal size.
        scaleAnim.animateTo(1.35f, spring(dampingRatio = 0.2f, stiffness = 400f))
        scaleAnim.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 1500f))
    }

    Row(
        modifier = Modifier
            .scale(scaleAnim.value)
            .clip(Shapes.button)
            .border(1.dp, c.outlineVariant, Shapes.button)
            // One combinedClickable handles both the tap and the long-press.
            .hapticCombinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TgsReaction(
            emoji,
            modifier = Modifier.size(22.dp)
        )
        AnimatedContent(
            targetState = count,
            transitionSpec = {
                if (targetState > initialState) {
                    // When the count increases, for example from 2 to 3, the new number rises in
                    // from below while the old one exits upward. When it decreases, the directions
                    // are mirrored.
                    slideInVertically(tween(300)) { it } + fadeIn(tween(300)) togetherWith
                            slideOutVertically(tween(300)) { -it } + fadeOut(tween(300))
                } else {
                    slideInVertically(tween(300)) { -it } + fadeIn(tween(300)) togetherWith
                            // Unclipped sizing lets the digits stay visible while they slide past
                            // the pill's bounds, including when the width changes, as from 9 to
                            // 10.
                            slideOutVertically(tween(300)) { it } + fadeOut(tween(300))
                }.using(SizeTransform(clip = false))
            },
            label = "reaction-count"
        ) { ct ->
            Text(
                text = "$ct",
                color = c.onSurfaceVariant,
                style = PhantomTypography.mono.copy(fontSize = 15.sp, fontWeight = FontWeight.Normal)
            )
        }
    }
}
