/*
 * Two stateless composables render warnings for a compromised contact, reading colors from
 * PhantomTheme and text from string resources. CompromisedBanner shows a red title row, a body
 * message and an outlined delete button that hands taps to the caller's onDelete.
 * CompromisedComposer shows a centered lock icon and a blocked notice, with no interactive
 * element. The caller decides when each one appears and what deletion does.
 */
package org.evvato.sync.ui.screens.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * The outlined button row is the banner's only interactive element, and it passes taps straight to
 * onDelete without confirming first.
 */
@Composable
fun CompromisedBanner(onDelete: () -> Unit) {
    val phantom = PhantomTheme.colors
    // A border width of 0.dp is Compose's hairline width, which is drawn one pixel wide, giving
    // the red banner a thin edge at square corners.
    Column(
        Modifier
            .fillMaxWidth()
            .background(phantom.redDim)
            .border(0.dp, phantom.red, RoundedCornerShape(0.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The contentDescription is null because the icon is decorative; the title text beside
            // it carries the meaning for accessibility.
            Icon(
                PhantomIcons.alertTriangle,
                contentDescription = null,
                modifier = Modifier.size(Spacing.iconSmall),
                tint = phantom.red,
            )
            Spacer(Modifier.width(Spacing.gap8))
            Text(
                stringResource(R.string.compromised_banner_title),
                style = PhantomTypography.caption.copy(fontWeight = FontWeight.Bold),
                color = phantom.red,
                letterSpacing = 1.5.sp,
            )
        }
        Spacer(Modifier.height(Spacing.gap8))
        Text(
            stringResource(R.string.compromised_banner_body),
            style = PhantomTypography.subtitle,
            color = MaterialTheme.colorScheme.onSurface,
            lineHeight = 16.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Modifier order matters here: clip comes before hapticClickable so the touch feedback
        // stays inside Shapes.medium, and padding comes after it so the padded area around the
        // icon and label is also tappable.
        Row(
            modifier = Modifier
                .clip(Shapes.medium)
                .border(2.dp, phantom.red, Shapes.medium)
                .hapticClickable(onClick = onDelete)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                PhantomIcons.trash2,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = phantom.red,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                stringResource(R.string.compromised_delete_contact),
                style = PhantomTypography.subtitle.copy(fontWeight = FontWeight.SemiBold),
                color = phantom.red,
            )
        }
    }
}

/**
 * The composable takes no parameters and contains nothing clickable, so it can only display the
 * notice.
 */
@Composable
fun CompromisedComposer() {
    val phantom = PhantomTheme.colors
    // The muted onSurfaceVariant color is used for both the lock icon and the text, so this notice
    // reads as quieter than the red banner.
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    // The hairline border uses red at 30% alpha, which makes the edge fainter than the banner's
    // solid red one.
    Box(
        Modifier
            .fillMaxWidth()
            .background(phantom.redDim)
            .border(0.dp, phantom.red.copy(alpha = 0.30f), RoundedCornerShape(0.dp))
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(PhantomIcons.lock, contentDescription = null, modifier = Modifier.size(14.dp), tint = dim)
            Spacer(Modifier.width(Spacing.gap8))
            Text(
                stringResource(R.string.compromised_composer_blocked),
                style = PhantomTypography.caption,
                color = dim,
            )
        }
    }
}
