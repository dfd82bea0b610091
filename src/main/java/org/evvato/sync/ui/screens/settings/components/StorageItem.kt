/*
 * Renders one storage category row on the settings screen and puts its wipe action behind a
 * confirmation modal. The only state is a remembered boolean, showConfirm. The row's Clear button
 * sets it to true, and the modal's Clear button, Cancel button and dismiss request each set it
 * back to false. The modal is emitted in the same composable as the row whenever the flag is true.
 * onWipe is called only from the modal's confirm button.
 */
package org.evvato.sync.ui.screens.settings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvato.sync.R
import org.evvato.sync.ui.components.CtaButton
import org.evvato.sync.ui.components.PhantomModal
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Storage row showing a label with its item count and size, plus a bordered "Clear" button
 * that asks for confirmation in a modal before calling [onWipe].
 */
@Composable
fun StorageItem(
    label: String,
    count: Int,
    size: String,
    onWipe: () -> Unit = {},
) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    // Held with remember, so it keeps its value across recompositions of this row; it starts
    // false, so no modal shows when the row first appears.
    var showConfirm by remember { mutableStateOf(false) }

    if (showConfirm) {
        // Dismissing the modal through onDismissRequest only clears the flag and never calls
        // onWipe.
        PhantomModal(onDismissRequest = { showConfirm = false }, modifier = Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(Shapes.medium)
                    .background(phantom.redDim)
                    .border(1.dp, phantom.red.copy(alpha = 0.3f), Shapes.medium),
                contentAlignment = Alignment.Center,
            ) {
                Icon(PhantomIcons.trash2, null, Modifier.size(Spacing.iconMedium), phantom.red)
            }
            Spacer(Modifier.height(Spacing.cardPaddingMedium))
            // The heading joins the localized clear string, the label and a question mark, so
            // label "Photos" renders as the clear text followed by " Photos?"; word order comes
            // from this concatenation, not from a format string.
            Text(stringResource(R.string.clear) + " $label?",
                style = PhantomTypography.bodyText.copy(fontWeight = FontWeight.SemiBold),
                color = colorScheme.onSurface, textAlign = TextAlign.Center)
            Spacer(Modifier.height(Spacing.gap8))
            // Repeats the figures with the label between them, e.g. count 12, label "Photos" and
            // size "3 MB" render as "12 Photos · 3 MB".
            Text("$count $label \u00b7 $size",
                style = PhantomTypography.uiLabel,
                color = colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            Spacer(Modifier.height(Spacing.gap8))
            Text(stringResource(R.string.storage_wipe_warning),
                style = PhantomTypography.caption,
                color = phantom.red.copy(alpha = 0.7f), textAlign = TextAlign.Center,
                lineHeight = 15.sp)
            Spacer(Modifier.height(Spacing.gap16))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.modalButtonGap)) {
                CtaButton(
                    text = stringResource(R.string.clear),
                    onClick = { showConfirm = false; onWipe() },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    accentColor = phantom.red,
                )
                CtaButton(
                    text = stringResource(R.string.cancel_action),
                    onClick = { showConfirm = false },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                )
            }
        }
    }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth()) {
        // The divider sits above each row, so consecutive StorageItem rows are separated by a
        // line.
        HorizontalDivider(thickness = 1.dp, color = colorScheme.outlineVariant)

        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = PhantomTypography.subtitle, color = colorScheme.onSurface)

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A count of zero or less shows an em dash instead of the figures; count 5 with
                // size "2 MB" shows "5 · 2 MB", and count 0 shows "—".
                Text(
                    if (count > 0) "$count \u00b7 $size" else "\u2014",
                    style = PhantomTypography.monoLabel,
                    color = colorScheme.onSurfaceVariant,
                )
                // The Clear button exists only when count is above zero, so the confirmation modal
                // can be opened only for storage that has items.
                if (count > 0) {
                    Box(
                        modifier = Modifier
                            .height(36.dp)
                            .clip(Shapes.small)
                            .background(phantom.redDim)
                            .border(1.dp, phantom.red.copy(alpha = 0.3f), Shapes.small)
                            .hapticClickable { showConfirm = true }
                            .padding(horizontal = 15.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            stringResource(R.string.clear),
                            style = PhantomTypography.tabLabel.copy(fontWeight = FontWeight.SemiBold),
                            color = phantom.red,
                        )
                    }
                }
            }
        }

    }
}
