package org.evvato.sync.ui.screens.chat.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import org.evvato.sync.R
import org.evvato.sync.ui.components.CloseButton
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/** Ribbon above the composer naming the message being replied to, with a cancel button. */
@Composable
fun ReplyPreview(replySenderName: String, replyText: String, onCancel: () -> Unit) =
    PreviewRibbon(onCancel) {
        Text(replySenderName, style = PhantomTypography.uiLabelStrong, color = MaterialTheme.colorScheme.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(replyText, style = PhantomTypography.uiLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }

/** Ribbon above the composer while an own message is being edited. */
@Composable
fun EditPreview(onCancel: () -> Unit) = PreviewRibbon(onCancel) {
    Text(stringResource(R.string.editing_message), style = PhantomTypography.uiLabelStrong, color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun PreviewRibbon(onCancel: () -> Unit, content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Spacing.screenHorizontal, vertical = Spacing.gap4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(PhantomIcons.reply, null, Modifier.size(Spacing.iconSmall), tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f).padding(horizontal = Spacing.gap8)) { content() }
        CloseButton(onClick = onCancel)
    }
}

/** Read-only checkbox in front of a selectable message row; the row handles the tap. */
@Composable
fun SelectionCheckbox(isSelected: Boolean, modifier: Modifier = Modifier) {
    val colorScheme = MaterialTheme.colorScheme
    Checkbox(
        checked = isSelected,
        onCheckedChange = null,
        modifier = modifier,
        colors = CheckboxDefaults.colors(
            checkedColor = colorScheme.primary,
            uncheckedColor = colorScheme.onSurfaceVariant,
            checkmarkColor = colorScheme.onPrimary,
        ),
    )
}
