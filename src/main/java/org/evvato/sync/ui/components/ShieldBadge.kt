/*
 * Draws two small status indicators with Compose: ShieldBadge puts a green shield icon inside a
 * 20dp circle filled with the theme background, and ProxyDot shows an orange dot with a relay
 * caption, but only while its flag is set. They share no state and read their colors from
 * PhantomTheme and MaterialTheme during composition.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/**
 * Small circular security indicator badge showing a shield icon.
 */
@Composable
fun ShieldBadge(modifier: Modifier = Modifier) {
    val phantom = PhantomTheme.colors
    val colorScheme = MaterialTheme.colorScheme
    // Clip comes before background so the fill is drawn as a circle rather than a square.
    Box(
        modifier =
            modifier
                .size(20.dp)
                .clip(CircleShape)
                .background(colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        // The description text from cd_shield lets screen readers announce the badge.
        Icon(
            imageVector = PhantomIcons.shield,
            contentDescription = stringResource(R.string.cd_shield),
            modifier = Modifier.size(Spacing.circleButtonIconSmall),
            tint = phantom.green,
        )
    }
}

/**
 * Small inline indicator that a connection goes via the relay.
 * Shows nothing when inactive.
 *
 * @param isActive whether the relay is in use
 */
@Composable
fun ProxyDot(
    isActive: Boolean,
    modifier: Modifier = Modifier,
) {
    // Returning early emits no layout at all, so the caller's modifier is never applied and the
    // indicator takes up no space.
    if (!isActive) return
    val phantom = PhantomTheme.colors
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot and the caption share phantom.orange so they read as one indicator, and spacedBy
        // puts a 4dp gap between them.
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(phantom.orange),
        )
        Text(
            text = stringResource(R.string.via_relay),
            color = phantom.orange,
            style = PhantomTypography.caption,
        )
    }
}
