package org.evvato.sync.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomCard

/** Asks where a new avatar comes from; either choice closes the modal first. */
@Composable
fun AvatarSourcePickerModal(onDismiss: () -> Unit, onGallery: () -> Unit, onCamera: () -> Unit) {
    PhantomModal(onDismissRequest = onDismiss) {
        Text(stringResource(R.string.avatar_picker_title), style = PhantomTypography.topBarTitle)
        Column(Modifier.padding(top = Spacing.gap12), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(Spacing.gap8)) {
            SourceRow(stringResource(R.string.picker_gallery)) { onDismiss(); onGallery() }
            SourceRow(stringResource(R.string.attach_camera)) { onDismiss(); onCamera() }
        }
    }
}

@Composable
private fun SourceRow(label: String, onClick: () -> Unit) {
    Text(
        label,
        style = PhantomTypography.actionButton,
        modifier = Modifier.fillMaxWidth().phantomCard(Shapes.button).hapticClickable(onClick = onClick)
            .padding(Spacing.cardPaddingMedium),
    )
}

/** Small camera badge laid on an avatar's corner; tapping it starts an avatar change. */
@Composable
fun AvatarEditBadge(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier.size(26.dp).background(colors.primary, CircleShape).border(2.dp, colors.background, CircleShape)
            .hapticClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(PhantomIcons.camera, stringResource(R.string.cd_camera), Modifier.size(14.dp), tint = colors.onPrimary)
    }
}
