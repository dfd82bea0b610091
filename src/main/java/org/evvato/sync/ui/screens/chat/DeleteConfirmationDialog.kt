package org.evvato.sync.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.evvato.sync.R
import org.evvato.sync.ui.components.PhantomModal
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Confirmation modal for a destructive step: [title], an optional [body], Cancel and a confirm
 * action labelled [confirmLabel] (Delete by default), red while [isDestructive].
 */
@Composable
fun DeleteConfirmationDialog(
    title: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    body: String? = null,
    confirmLabel: String? = null,
    isDestructive: Boolean = true,
) {
    val colors = MaterialTheme.colorScheme
    PhantomModal(onDismissRequest = onDismiss) {
        Text(title, style = PhantomTypography.topBarTitle, color = colors.onSurface)
        if (body != null) {
            Text(body, style = PhantomTypography.bodyText, color = colors.onSurfaceVariant, modifier = Modifier.padding(top = Spacing.gap8))
        }
        Row(Modifier.fillMaxWidth().padding(top = Spacing.gap16), horizontalArrangement = Arrangement.spacedBy(Spacing.modalButtonGap, androidx.compose.ui.Alignment.End)) {
            Text(
                stringResource(R.string.cancel), style = PhantomTypography.actionButton, color = colors.onSurfaceVariant,
                modifier = Modifier.hapticClickable(onClick = onDismiss).padding(Spacing.gap8),
            )
            Text(
                confirmLabel ?: stringResource(R.string.delete_action), style = PhantomTypography.actionButton,
                color = if (isDestructive) PhantomTheme.colors.red else colors.primary,
                modifier = Modifier.hapticClickable(onClick = onConfirm).padding(Spacing.gap8),
            )
        }
    }
}
