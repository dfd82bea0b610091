/*
 * Shows a pill-shaped row of five fixed reaction emojis that pop in one after another and report
 * taps. Each emoji has its own scale value starting at 0, so it stays invisible until its
 * animation runs. Tapping a cell passes that emoji string to onReaction.
 */
package org.evvato.sync.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.hapticClickable

@Composable
fun QuickReactionBar(
    onReaction: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val emojis = listOf("👍", "👎", "❤️", "🔥", "😂")

    Row(
        modifier = modifier
            .clip(Shapes.pill)
            .background(cs.surfaceContainerHigh)
            .border(1.dp, cs.outlineVariant, Shapes.pill)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        emojis.forEachIndexed { index, emoji ->
            val scale = remember { Animatable(0f) }
            // Staggered pop-in: each emoji starts 50 ms after the previous one
            LaunchedEffect(Unit) {
                // Because the effect is keyed on Unit, it runs only when the item first enters
                // composition. For example, index 4 waits 4 × 50 = 200 ms and reaches full size at
                // 400 ms.
                delay(index * 50L)
                scale.animateTo(1f, tween(200, easing = FastOutSlowInEasing))
            }
            // The scale only shrinks how the cell is drawn; the 36 dp cell keeps its full layout
            // space from the first frame.
            Box(
                modifier = Modifier
                    .scale(scale.value)
                    .size(36.dp)
                    .clip(Shapes.small)
                    .hapticClickable { onReaction(emoji) },
                contentAlignment = Alignment.Center,
            ) {
                // The 30 dp animation leaves a 3 dp margin on each side inside the 36 dp cell.
                TgsReaction(emoji = emoji, modifier = Modifier.size(30.dp))
            }
        }
    }
}
