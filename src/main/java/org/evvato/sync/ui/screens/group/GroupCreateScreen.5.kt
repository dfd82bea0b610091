/*
 * Draws the group-creation button as a rounded, tinted box holding an icon and a label. Three
 * flags drive it: isValid picks the primary or neutral color scheme, isCreating dims the content
 * and swaps the label, and isDeadDrop swaps the icon and the default label. Clicks reach onClick
 * only through the enabled state computed from the first two flags.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

// Glass-styled button that creates the group; disabled while invalid or while creating.
@Composable
private fun GlassCreateButton(
    isValid: Boolean,
    isCreating: Boolean,
    isDeadDrop: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    val borderWidth = 2.dp
    val borderAlpha = 0.37f

    // A valid form that is already creating still renders with primary colors but is not
    // clickable, which stops a second submission.
    val enabled = isValid && !isCreating
    val shape = Shapes.medium

    // Background and border depend only on isValid, so starting creation keeps the primary tint
    // and only the content alpha changes.
    val bgColor = if (isValid) {
        colorScheme.primary.copy(alpha = 0.12f)
    } else {
        colorScheme.surfaceContainer.copy(alpha = 0.7f)
    }
    val borderColor = if (isValid) {
        colorScheme.primary.copy(alpha = borderAlpha)
    } else {
        colorScheme.outlineVariant
    }
    val contentColor = if (isValid) colorScheme.primary else colorScheme.onSurfaceVariant
    // isCreating is checked first. For example, isValid=true with isCreating=true gives 0.6,
    // isValid=true alone gives 1, and isValid=false gives 0.5 when not creating.
    val contentAlpha = if (isCreating) 0.6f else if (isValid) 1f else 0.5f

    // Padding comes last in the chain, so it insets the row inside the clipped, bordered shape.
    Box(
        modifier = modifier
            .clip(shape)
            .background(bgColor, shape)
            .border(borderWidth, borderColor, shape)
            .hapticClickable(enabled, !enabled, onClick)
            .padding(Spacing.cardPaddingMedium),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = if (isDeadDrop) PhantomIcons.hatGlasses else PhantomIcons.users,
                contentDescription = null,
                modifier = Modifier.size(Spacing.circleButtonIconSmall),
                tint = contentColor.copy(alpha = contentAlpha)
            )
            Spacer(Modifier.width(Spacing.gap8))
            // The label is chosen in priority order: the creating text overrides the dead-drop
            // text, which overrides the normal create text.
            Text(
                text = stringResource(
                    if (isCreating) R.string.group_creating
                    else if (isDeadDrop) R.string.create_dead_drop
                    else R.string.group_create_button
                ),
                color = contentColor.copy(alpha = contentAlpha),
                style = PhantomTypography.bodyText.copy(
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}
