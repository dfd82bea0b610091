/*
 * Shows a scrolling help screen for the auth flow, built on PhantomScrollScaffold with a localized
 * title and a back action. The scaffold receives howItWorksCards as its content, and InfoCard is
 * the reusable card that presents one feature as a tinted icon and title above a muted
 * description.
 */
package org.evvato.sync.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvato.sync.R
import org.evvato.sync.ui.components.PhantomScrollScaffold
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing

/**
 * Passes onBack straight to the scaffold, so the caller decides what leaving the screen does.
 */
@Composable
fun HowItWorksScreen(onBack: () -> Unit) {
    val colors = MaterialTheme.colorScheme

    // The six feature cards live in howItWorksCards, which takes the scaffold's bar insets.
    PhantomScrollScaffold(
        title = stringResource(R.string.how_it_works_title),
        onBack = onBack,
        content = howItWorksCards,
    )
}

/**
 * Internal so other screens in this module can reuse the same card style; it fills the parent's
 * width and sizes its height to the text.
 */
@Composable
internal fun InfoCard(icon: ImageVector, title: String, description: String) {
    val colors = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors

    // Modifier order matters: clip comes before background so the translucent fill takes the
    // rounded Shapes.medium outline, and the border uses the same shape so it follows the clipped
    // edge. Padding comes last, which keeps the content inside the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Shapes.medium)
            .background(colors.surfaceContainer.copy(alpha = 0.7f))
            .border(1.dp, colors.outlineVariant, Shapes.medium)
            .padding(Spacing.cardPaddingMedium),
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The content description is null because the title text beside it already names
                // the feature.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = phantom.green,
                    modifier = Modifier.size(Spacing.circleButtonIconSmall),
                )
                Spacer(modifier = Modifier.width(Spacing.gap8))
                Text(
                    text = title,
                    color = phantom.green,
                    style = PhantomTypography.nameInList,
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // The explicit 20.sp lineHeight takes precedence over any line height set in
            // PhantomTypography.uiLabel.
            Text(
                text = description,
                color = colors.onSurfaceVariant,
                lineHeight = 20.sp,
                style = PhantomTypography.uiLabel,
            )
        }
    }
}
