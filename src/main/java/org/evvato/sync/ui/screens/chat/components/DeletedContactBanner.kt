/*
 * Shows two fixed warnings for a chat whose contact has been deleted: a red-tinted banner with an
 * alert heading and explanatory text, and a muted strip with a blocked-message notice. Neither
 * takes parameters or holds state. Each reads its colours from PhantomTheme and MaterialTheme and
 * its text from string resources, so both follow the current theme and locale.
 */
package org.evvato.sync.ui.screens.chat.components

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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/**
 * Stacks an icon-and-title row above body text, separated by an 8-unit gap, in a full-width block.
 */
@Composable
fun DeletedContactBanner() {
    val phantom = PhantomTheme.colors
    // Background, border and padding are chained in that order, so the tint and edge span the full
    // width while only the content is inset. A 0.dp width equals Dp.Hairline, which Compose draws
    // as a one-pixel line.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(phantom.redDim)
            .border(0.dp, phantom.red, androidx.compose.foundation.shape.RoundedCornerShape(0.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the icon as decorative for screen readers, because
            // the title beside it carries the meaning.
            Icon(
                imageVector = PhantomIcons.alertTriangle,
                contentDescription = null,
                modifier = Modifier.size(Spacing.iconSmall),
                tint = phantom.red,
            )
            Spacer(Modifier.width(Spacing.gap8))
            Text(
                text = stringResource(R.string.deleted_banner_title),
                color = phantom.red,
                letterSpacing = 1.5.sp,
                style = PhantomTypography.caption.copy(fontWeight = FontWeight.Bold),
            )
        }
        Spacer(Modifier.height(Spacing.gap8))
        // The body uses onSurface rather than red, so only the title reads as the alert.
        Text(
            text = stringResource(R.string.deleted_banner_body),
            color = MaterialTheme.colorScheme.onSurface,
            lineHeight = 16.sp,
            style = PhantomTypography.subtitle,
        )
    }
}

/**
 * Draws a full-width notice that sending is blocked, styled in dimmer colours than the banner.
 */
@Composable
fun DeletedComposer() {
    val phantom = PhantomTheme.colors
    val onSurfaceDim = MaterialTheme.colorScheme.onSurfaceVariant
    // contentAlignment Center centres the row horizontally, whereas the banner's content starts at
    // the left edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(phantom.redDim)
            .border(0.dp, phantom.red.copy(alpha = 0.3f), androidx.compose.foundation.shape.RoundedCornerShape(0.dp))
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and text share onSurfaceVariant, and the icon is sized at a fixed 14.dp
            // rather than Spacing.iconSmall.
            Icon(
                imageVector = PhantomIcons.alertTriangle,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = onSurfaceDim,
            )
            Spacer(Modifier.width(Spacing.gap8))
            Text(
                text = stringResource(R.string.deleted_composer_blocked),
                color = onSurfaceDim,
                style = PhantomTypography.caption,
            )
        }
    }
}
