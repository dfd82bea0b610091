/*
 * Gives composables access to the active PhantomColors set, which is read from LocalPhantomColors
 * and used alongside MaterialTheme.colorScheme.
 */
package org.evvato.sync.ui.theme

import androidx.compose.runtime.Composable

/**
 * Static helper that exposes the current [PhantomColors] set.
 *
 * Usage from any Composable:
 *   PhantomTheme.colors.red
 *
 * Material 3 colours are still accessed via `MaterialTheme.colorScheme`. This object only
 * exposes tokens that don't have an M3 equivalent.
 */
object PhantomTheme {
    val colors: PhantomColors
        @Composable
        get() = LocalPhantomColors.current
}
