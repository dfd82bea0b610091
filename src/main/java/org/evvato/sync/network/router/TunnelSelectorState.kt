/*
 * States of tunnel selection: idle, trying a method in a tier, active, all tiers exhausted, or an
 * external VPN.
 */
package org.evvato.sync.network.router

sealed interface TunnelSelectorState {
    data object Idle : TunnelSelectorState
    data class Selecting(val tier: Int, val methodId: String, val attemptStartedAtMs: Long) : TunnelSelectorState
    /**
     * socksPort is nullable, so an Active state may carry no port yet.
     */
    data class Active(val method: TunnelMethod, val tier: Int, val sinceMs: Long, val socksPort: Int?) : TunnelSelectorState
    data class AllTiersExhausted(val nextRetryAtMs: Long) : TunnelSelectorState
    data object ExternalVpnActive : TunnelSelectorState
}
