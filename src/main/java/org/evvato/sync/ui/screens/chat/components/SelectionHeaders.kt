package org.evvato.sync.ui.screens.chat.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import org.evvato.sync.R
import org.evvato.sync.ui.components.CloseButton
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/** Bar shown while messages are selected: close, count, then the actions the selection allows. */
@Composable
fun SelectionHeader(
    selectedCount: Int,
    canEdit: Boolean,
    canRetry: Boolean,
    onClear: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onForward: () -> Unit,
    onEdit: () -> Unit,
    onRetry: () -> Unit,
) = SelectionBar(onClear, pluralStringResource(R.plurals.selected_messages, selectedCount, selectedCount)) {
    Action(stringResource(R.string.ctx_copy), onCopy)
    if (canEdit) Action(stringResource(R.string.ctx_edit), onEdit)
    if (canRetry) Action(stringResource(R.string.ctx_retry), onRetry)
    Action(stringResource(R.string.ctx_forward), onForward)
    Action(stringResource(R.string.ctx_delete), onDelete, PhantomTheme.colors.red)
}

/** Bar shown while photos of an album are selected. */
@Composable
fun PhotoSelectionHeader(
    selectedCount: Int,
    onExit: () -> Unit,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onDelete: () -> Unit,
    onSave: () -> Unit,
) = SelectionBar(onExit, pluralStringResource(R.plurals.selected_photos, selectedCount, selectedCount)) {
    Action(stringResource(R.string.ctx_reply), onReply)
    Action(stringResource(R.string.ctx_forward), onForward)
    Action(stringResource(R.string.contact_save), onSave)
    Action(stringResource(R.string.ctx_delete), onDelete, PhantomTheme.colors.red)
}

@Composable
private fun SelectionBar(onClose: () -> Unit, title: String, actions: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Spacing.topBarHorizontal, vertical = Spacing.topBarVertical),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.gap8),
    ) {
        CloseButton(onClick = onClose)
        Text(title, style = PhantomTypography.topBarTitle, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
        actions()
    }
}

@Composable
private fun Action(label: String, onClick: () -> Unit, color: Color = MaterialTheme.colorScheme.primary) {
    Text(label, style = PhantomTypography.uiLabelStrong, color = color, modifier = Modifier.hapticClickable(onClick = onClick).padding(Spacing.gap4))
}
