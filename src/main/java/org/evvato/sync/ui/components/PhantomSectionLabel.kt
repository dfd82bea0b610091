/*
 * Shows a section heading in the theme's section-label style and muted on-surface-variant color,
 * turning the given text to capitals before display.
 */
package org.evvato.sync.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.util.Locale
import org.evvato.sync.ui.theme.PhantomTypography

/** All-caps section label. */
@Composable
fun PhantomSectionLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Capitals follow the device's default locale rules, so callers can pass text in any case.
    Text(
        text = text.uppercase(Locale.getDefault()),
        style = PhantomTypography.sectionLabel,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier,
    )
}
