package org.evvato.sync.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import org.evvato.sync.R
import org.evvato.sync.ui.components.CloseButton
import org.evvato.sync.ui.components.DeleteButton
import org.evvato.sync.ui.components.SelectAllButton
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/** Top bar of a list in selection mode: close, "N selected", select all (when given) and delete. */
@Composable
fun ListSelectionHeader(
    selectedCount: Int,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    onSelectAll: (() -> Unit)? = null,
    allSelected: Boolean = false,
) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = Spacing.topBarHorizontal, vertical = Spacing.topBarVertical),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.gap8),
    ) {
        CloseButton(onClick = onDismiss)
        Text(
            pluralStringResource(R.plurals.selected_count, selectedCount, selectedCount),
            style = PhantomTypography.topBarTitle, color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
        )
        if (onSelectAll != null) SelectAllButton(onClick = onSelectAll, active = allSelected)
        DeleteButton(onClick = onDelete)
    }
}
