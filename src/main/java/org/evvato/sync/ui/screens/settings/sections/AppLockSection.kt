/*
 * Draws the app-lock settings block: a heading, then a delay selector that shows the current delay
 * in milliseconds and reports a newly chosen value through onDelayChange.
 */
package org.evvato.sync.ui.screens.settings.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.screens.settings.components.AppLockDelaySelector
import org.evvato.sync.ui.components.PhantomSectionLabel

/**
 * Settings → APP LOCK section.
 */
@Suppress("detekt:ComplexMethod")
@Composable
fun AppLockSection(
    delayMs: Long,
    onDelayChange: (Long) -> Unit,
) {
    PhantomSectionLabel(stringResource(R.string.section_app_lock))
    Spacer(Modifier.height(8.dp))
    // The delay isn't stored here, so the selector changes only after the caller passes the new
    // delayMs back in.
    AppLockDelaySelector(delayMs, onDelayChange)
    Spacer(Modifier.height(24.dp))
}
