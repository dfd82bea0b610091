/*
 * Renders a donation screen inside a scrollable scaffold whose back action is the caller's onBack.
 * The content is a vertically centered column with a framed icon, an address in monospace with a
 * network caption, a tappable copy row and a footer caption. The copy row writes the same address
 * string that is displayed to the system clipboard. The only retained state is the remembered copy
 * callback.
 */
package org.evvato.sync.ui.screens.donation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.components.PhantomScrollScaffold
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

@Composable
fun DonationSplashScreen(
    onBack: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val clipboard = LocalClipboardManager.current
    // One value feeds both the visible text and the clipboard copy, so what the user reads and
    // what they paste always match.
    val address = "TYZx...abc"

    // The scaffold passes two values to its content lambda; only the second, a top padding, is
    // used, and it is applied to the column so content starts below the top bar.
    PhantomScrollScaffold(
        title = stringResource(R.string.donation_title),
        onBack = onBack,
    ) { _, topPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = topPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Image placeholder
            Box(
                modifier = Modifier
                    .size(200.dp)
                    .clip(Shapes.large)
                    .background(colors.surfaceContainerLow.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription marks this icon as decorative, so accessibility
                // services skip it.
                Icon(
                    PhantomIcons.Image,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = colors.onSurfaceVariant,
                )
            }

            Spacer(Modifier.height(Spacing.gap20))

            Text(
                address,
                style = PhantomTypography.mono,
                color = colors.onSurface,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.donation_network),
                style = PhantomTypography.caption,
                color = colors.onSurfaceVariant,
            )

            Spacer(Modifier.height(Spacing.gap16))

            // The lambda is remembered and keyed on the clipboard manager, so recompositions reuse
            // it until that manager instance changes.
            val onCopy = remember(clipboard) {
                { clipboard.setText(AnnotatedString(address)) }
            }
            // Making the whole Row clickable turns the icon and the label into a single tap
            // target.
            Row(
                modifier = Modifier.hapticClickable(onClick = onCopy),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The icon and the visible label use the same copy string, so screen readers
                // announce the action the label shows.
                Icon(
                    PhantomIcons.Copy,
                    contentDescription = stringResource(R.string.donation_copy),
                    tint = colors.primary,
                    modifier = Modifier.size(Spacing.iconSmall),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    stringResource(R.string.donation_copy),
                    style = PhantomTypography.uiLabelStrong,
                    color = colors.primary,
                )
            }

            Spacer(Modifier.height(32.dp))
            // The footer is separated from the copy row by a fixed 32 dp gap rather than a Spacing
            // token.
            Text(
                stringResource(R.string.donation_footer),
                style = PhantomTypography.caption,
                color = colors.onSurfaceVariant,
            )
        }
    }
}
