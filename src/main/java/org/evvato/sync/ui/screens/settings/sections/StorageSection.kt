/*
 * Draws the storage part of the settings screen: a label, then one card with a total-size row and
 * three rows for images, documents and voice. Each row gets its count, its size formatted by the
 * caller's formatBytes, and its wipe callback. Nothing is stored or computed here, so how sizes
 * are worded is decided by the caller.
 */
package org.evvato.sync.ui.screens.settings.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.evvato.sync.R
import org.evvato.sync.ui.screens.settings.SettingsViewModel
import org.evvato.sync.ui.components.PhantomSectionLabel
import org.evvato.sync.ui.screens.settings.components.StorageItem
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.phantomCard

/**
 * The three wipe callbacks are never called here. They are only handed on to StorageItem.
 */
@Composable
fun StorageSection(
    stats: SettingsViewModel.StorageStats,
    formatBytes: (Long) -> String,
    onWipeImages: () -> Unit,
    onWipeDocuments: () -> Unit,
    onWipeVoice: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    PhantomSectionLabel(stringResource(R.string.section_storage))
    Spacer(Modifier.height(8.dp))
    // The padding comes after phantomCard, so the 14dp inset falls inside the card's surface
    // rather than around it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .phantomCard(Shapes.settingsCard)
            .padding(horizontal = 14.dp)
    ) {
        // Total
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label uses the muted onSurfaceVariant and the value uses onSurface, which makes
            // the number the stronger of the two.
            Text(
                text = stringResource(R.string.total_data),
                style = PhantomTypography.subtitle,
                color = colors.onSurfaceVariant
            )
            // totalSize is read straight from stats. It is not summed from the three rows below.
            Text(
                text = formatBytes(stats.totalSize),
                style = PhantomTypography.timestamp,
                color = colors.onSurface
            )
        }

        // Images
        StorageItem(stringResource(R.string.storage_images), stats.imageCount, formatBytes(stats.imageSize), onWipeImages)

        // Documents
        StorageItem(stringResource(R.string.storage_documents), stats.documentCount, formatBytes(stats.documentSize), onWipeDocuments)

        // Voice
        StorageItem(stringResource(R.string.storage_voice), stats.voiceCount, formatBytes(stats.voiceSize), onWipeVoice)
    }
    // The 24dp gap after the card matches the trailing gap of the other section.
    Spacer(Modifier.height(24.dp))
}
