package org.evvato.sync.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.Spacing

/**
 * Divider inset by 72dp at the start and by the screen margin at the end.
 */
@Composable
fun ListItemDivider(modifier: Modifier = Modifier) {
    // The 72dp start inset lines the divider up past the leading icon or avatar area; the end
    // inset follows the shared screen margin.
    HorizontalDivider(
        modifier = modifier.padding(start = 72.dp, end = Spacing.screenHorizontal),
        thickness = 1.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}
