/*
 * Renders a full-width card row in a lazy list that switches the dead drop option on or off. The
 * card border, icon and label read isDeadDrop during composition, so they turn green when it is
 * true and use theme colors otherwise. Tapping the card goes to the view model, while the small
 * info dot only sets showDeadDropInfo to true.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomColors
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomCard

/**
 * Holds no state of its own: the flag is read from isDeadDrop and changed only through viewModel,
 * and the info flag belongs to whoever passes showDeadDropInfo.
 */
internal class DeadDropRowItem(
    private val phantom: PhantomColors,
    private val colorScheme: ColorScheme,
    private val viewModel: GroupCreateViewModel,
    private val isDeadDrop: State<Boolean>,
    private val showDeadDropInfo: MutableState<Boolean>,
) {
    /**
     * As an extension on LazyItemScope, this can only be called with a lazy item scope as
     * receiver, and it emits the card followed by a spacer.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The click lambda is remembered against the State object rather than its value, so it is
        // not rebuilt on every toggle but still reads the current value at tap time: with
        // isDeadDrop false, a tap calls toggleDeadDrop(true).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .phantomCard(
                    shape = Shapes.medium,
                    borderWidth = 2.dp,
                    borderColor = if (isDeadDrop.value) phantom.green else colorScheme.outlineVariant,
                )
                .hapticClickable(
                    onClick = remember(viewModel, isDeadDrop) {
                        { viewModel.toggleDeadDrop(!isDeadDrop.value) }
                    },
                )
                .padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Info dot that opens the dead drop explanation
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .border(1.5.dp, colorScheme.primary, CircleShape)
                    .hapticClickable(onClick = remember {
                        { showDeadDropInfo.value = true }
                    }),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "i",
                    color = colorScheme.primary,
                    style = PhantomTypography.mono.copy(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
            // This spacer and the one after the label have equal weight, so the icon and label sit
            // centered in the width left after the info dot.
            Spacer(
                modifier = Modifier.weight(1f),
            )
            // The icon has no content description because the label beside it carries the meaning.
            Icon(
                imageVector = PhantomIcons.hatGlasses,
                contentDescription = null,
                modifier = Modifier.size(Spacing.circleButtonIconLarge),
                tint = if (isDeadDrop.value) phantom.green else colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.width(Spacing.gap8))
            Text(
                text = stringResource(R.string.dead_drop),
                color = if (isDeadDrop.value) phantom.green else colorScheme.onSurfaceVariant,
                style = PhantomTypography.uiLabelStrong,
            )
            Spacer(
                modifier = Modifier.weight(1f),
            )
        }
        // Adds a 4dp gap below the card inside the same lazy item.
        Spacer(modifier = Modifier.height(4.dp))
    }
}
