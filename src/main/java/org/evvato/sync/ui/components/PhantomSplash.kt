/*
 * Draws a full-screen startup view that fills its area with the theme background and centers a
 * column holding a shield icon above the app title. All colors come from the current Material
 * color scheme, so the splash follows the active theme. The title uses the shared mono style, with
 * its size and weight raised only here.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/**
 * Branded startup screen: shield icon above the app title, centered on the background.
 */
@Composable
fun PhantomSplash(modifier: Modifier = Modifier) {
    // The scheme is read once, so the background, icon tint and title color all come from the same
    // scheme.
    val c = MaterialTheme.colorScheme

    // The caller's modifier comes first and fillMaxSize follows it, so the splash tries to take
    // all available space.
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(c.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null content description marks the icon as decorative, which leaves the title as
            // the only readable content.
            Icon(
                imageVector = PhantomIcons.shield,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = c.onSurface,
            )
            // The gap between icon and title comes from the shared spacing scale.
            Spacer(Modifier.height(Spacing.gap16))
            // The copy changes only the font size and weight of the mono style. A letter spacing
            // of 0.06em scales with the 22sp size, giving about 1.3sp.
            Text(
                text = stringResource(R.string.app_title),
                style =
                    PhantomTypography.mono.copy(
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                    ),
                color = c.onSurface,
                letterSpacing = 0.06.em,
            )
        }
    }
}
