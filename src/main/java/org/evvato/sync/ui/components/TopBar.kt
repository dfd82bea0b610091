/*
 * Draws a fixed-height header row with an optional back button on the left, a title taking the
 * leftover width, and optional caller-supplied content on the right. The back button appears only
 * when onBack is non-null, and its presence also adds 8 dp of start padding to the title.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

@Composable
fun TopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    trailingContent: (@Composable () -> Unit)? = null
) {
    val colors = MaterialTheme.colorScheme

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(Spacing.topHeaderHeight)
            .padding(horizontal = Spacing.topBarHorizontal),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (onBack != null) {
            // The 48 dp box is the tap target that runs onBack through hapticClickable, and the
            // icon's 13 dp padding on each side leaves a 22 dp glyph.
            Box(Modifier.size(48.dp).hapticClickable(onClick = onBack)) {
                Icon(
                    imageVector = PhantomIcons.arrowLeft,
                    contentDescription = stringResource(R.string.cd_back),
                    modifier = Modifier
                        .size(48.dp)
                        .padding(13.dp),
                    tint = colors.onSurface
                )
                PlaceholderWord(stringResource(R.string.cd_back), colors.onSurface)
            }
        }
        // The weighted title, or the weighted Spacer when the title is empty, fills the middle of
        // the row, so trailingContent is pushed to the end either way.
        if (title.isNotEmpty()) {
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = if (onBack != null) 8.dp else 0.dp),
                style = PhantomTypography.topBarTitle,
                color = colors.onSurface
            )
        } else {
            Spacer(Modifier.weight(1f))
        }
        // Placed after the weighted element, so it keeps its natural width at the row's end.
        trailingContent?.invoke()
    }
}
