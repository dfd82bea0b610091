package org.evvato.sync.ui.navigation

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Provides the compass-launch callback.
 *
 * Arguments: `(lat, lng)` are the coordinates to prefill the compass route with.
 * The default (no provider installed) is a no-op.
 */
val LocalCompassLauncher: ProvidableCompositionLocal<(lat: Double?, lng: Double?) -> Unit> =
    staticCompositionLocalOf { { _, _ -> } }
