/*
 * Draws a square grid tile with a camera icon and label in the scheme's variant color; tapping it
 * calls onDismiss and then onCamera.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.hapticClickable

@Composable
fun LazyGridItemScope.CameraTile(
    colorScheme: ColorScheme,
    onDismiss: () -> Unit,
    onCamera: () -> Unit,
) {
    // Padding comes before clip and background, so a 2dp gap around each square tile stays
    // unfilled.
    Box(
        modifier =
            Modifier
                .aspectRatio(1f)
                .padding(2.dp)
                .clip(Shapes.small)
                .background(colorScheme.surfaceContainerHigh)
                .hapticClickable {
                    // onDismiss runs before onCamera, so the surrounding picker is told to close
                    // before the camera action starts.
                    onDismiss()
                    onCamera()
                },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            PhantomIcons.camera,
            contentDescription = stringResource(R.string.cd_camera),
            modifier = Modifier.size(32.dp),
            tint = colorScheme.onSurfaceVariant,
        )
        // The one camera string serves as both the icon's content description and the visible
        // label.
        PlaceholderWord(stringResource(R.string.cd_camera), colorScheme.onSurfaceVariant)
    }
}
