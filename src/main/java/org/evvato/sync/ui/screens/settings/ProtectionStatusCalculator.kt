/*
 * Derives the settings protection status from the tunnel engine state, the websocket connection
 * flag and whether an external VPN is active.
 */
package org.evvato.sync.ui.screens.settings

import org.evvato.sync.network.tunnel.XrayEngine

class ProtectionStatusCalculator {
    suspend fun calculate(
        engineState: XrayEngine.State,
        wsConnected: Boolean,
        externalVpn: Boolean,
    ): SettingsViewModel.ProtectionStatus {
        // Branch order matters: externalVpn wins first, so READY with a connected websocket still
        // gives BYPASSED when externalVpn is true.
        return when {
            externalVpn -> SettingsViewModel.ProtectionStatus.BYPASSED
            engineState == XrayEngine.State.READY && wsConnected ->
                SettingsViewModel.ProtectionStatus.PROTECTED
            engineState == XrayEngine.State.READY ->
                SettingsViewModel.ProtectionStatus.DEGRADED
            else ->
                SettingsViewModel.ProtectionStatus.DOWN
        }
    }
}
