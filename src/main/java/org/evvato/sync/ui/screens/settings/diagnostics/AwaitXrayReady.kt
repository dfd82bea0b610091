package org.evvato.sync.ui.screens.settings.diagnostics

import kotlinx.coroutines.flow.first

import org.evvato.sync.network.tunnel.XrayEngine

/**
 * Waits for the Xray engine state flow to reach `READY` or `CRASHED`.
 *
 * Returns that state as [XrayEngine.State] — the caller checks which one it is.
 */
internal suspend fun SystemTestsViewModel.awaitXrayReady(): XrayEngine.State =
    xrayEngine.state.first { it == XrayEngine.State.READY || it == XrayEngine.State.CRASHED }
