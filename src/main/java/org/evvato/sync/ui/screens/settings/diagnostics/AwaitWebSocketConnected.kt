package org.evvato.sync.ui.screens.settings.diagnostics

import kotlinx.coroutines.flow.first

/**
 * Suspends until the `connected` flow of [SystemTestsViewModel.wsManager] emits `true`,
 * then returns `true`.
 */
internal suspend fun SystemTestsViewModel.awaitWebSocketConnected(): Boolean {
    // Never returns false, and waits indefinitely if the flow never emits true.
    wsManager.connected.first { it }
    return true
}
