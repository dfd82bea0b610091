/*
 * Renders the settings screen's action buttons for backup, share, update download, lock and
 * account deletion, spaced by fixed gaps, with an optional error caption under the delete button.
 * It keeps no state: every label, color and tap check comes from the flags passed in, and each tap
 * goes to its callback. The caller owns the preparing, download and error state and must recompose
 * with new values to change what is shown.
 */
package org.evvato.sync.ui.screens.settings.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.screens.settings.components.ActionButton
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.withHexAlpha

/**
 * The defaulted update parameters sit between required ones, so a caller that omits them must name
 * the callbacks that follow.
 */
@Suppress("detekt:ComplexMethod", "detekt:LongParameterList", "detekt:LongMethod")
@Composable
fun ActionsSection(
    sharePreparing: Boolean,
    deleteError: String?,
    updateAvailable: Boolean,
    latestVersion: String?,
    updateDownloading: Boolean = false,
    updateProgress: Int = 0,
    onDownloadUpdate: () -> Unit,
    onCreateBackup: () -> Unit,
    onShare: () -> Unit,
    onLock: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    // The Material scheme supplies the neutral and primary colors, and the PhantomTheme palette
    // supplies the green and red accents.
    val cs = MaterialTheme.colorScheme
    val p = PhantomTheme.colors

    ActionButton(
        icon = PhantomIcons.download,
        label = stringResource(R.string.create_backup),
        accentColor = cs.primary,
        borderColor = cs.primary.withHexAlpha(0x30),
        onClick = onCreateBackup,
    )
    Spacer(Modifier.height(Spacing.gap8))

    // Taps are ignored while the share is still being prepared.
    ActionButton(
        icon = PhantomIcons.share2,
        label =
            if (sharePreparing) {
                stringResource(R.string.share_preparing)
            } else {
                stringResource(R.string.share_app)
            },
        accentColor = cs.onSurface,
        borderColor = cs.outlineVariant,
        onClick = { if (!sharePreparing) onShare() },
    )
    Spacer(Modifier.height(Spacing.gap8))

    // The colors depend only on updateAvailable, so the button stays green while a download runs.
    // With no update it is drawn in faded onSurface tones.
    val downloadColor =
        if (updateAvailable) {
            p.green
        } else {
            cs.onSurface.withHexAlpha(0x40)
        }
    val downloadBorder =
        if (updateAvailable) {
            p.green.withHexAlpha(0x80)
        } else {
            cs.onSurface.withHexAlpha(0x20)
        }
    ActionButton(
        icon = PhantomIcons.download,
        label =
            when {
                // Downloading takes priority, so updateProgress, for example 42, is formatted into
                // the progress label even when no update is flagged. If updateAvailable is true
                // but latestVersion is null, the label falls back to update_none. A tap still
                // calls onDownloadUpdate in that case, because the click check ignores
                // latestVersion.
                updateDownloading -> stringResource(R.string.update_downloading, updateProgress)
                updateAvailable && latestVersion != null ->
                    stringResource(R.string.update_available_version, latestVersion)
                else -> stringResource(R.string.update_none)
            },
        accentColor = downloadColor,
        borderColor = downloadBorder,
        onClick = {
            if (updateAvailable && !updateDownloading) onDownloadUpdate()
        },
    )
    Spacer(Modifier.height(Spacing.gap8))
    ActionButton(
        icon = PhantomIcons.lock,
        label = stringResource(R.string.label_lock),
        accentColor = cs.primary,
        borderColor = cs.primary.withHexAlpha(0x30),
        onClick = onLock,
    )
    Spacer(Modifier.height(Spacing.gap8))
    ActionButton(
        icon = PhantomIcons.trash2,
        label = stringResource(R.string.delete_account),
        accentColor = p.red,
        borderColor = p.red.withHexAlpha(0x60),
        onClick = onDeleteClick,
    )

    // A null error hides both the 6.dp spacer and the caption, so the section is shorter when
    // there is no error.
    if (deleteError != null) {
        Spacer(Modifier.height(6.dp))
        Text(
            text = deleteError,
            color = p.red,
            style = PhantomTypography.caption,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
}
