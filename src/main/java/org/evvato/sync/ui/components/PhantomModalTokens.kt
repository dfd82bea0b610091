package org.evvato.sync.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared size and alpha values for modal surfaces; Dp values cannot be const, so only ScrimAlpha
 * is.
 */
object PhantomModalTokens {
    /** Alpha of the translucent scrim. */
    const val ScrimAlpha = 0.5f

    /** Border width of the modal. */
    val BorderWidth: Dp = 4.dp

    /** Blur radius of the modal. */
    val BlurRadius: Dp = 12.dp
}
