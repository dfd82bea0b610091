/*
 * Exposes whether a VPN is active as observable boolean state.
 */
package org.evvato.sync.network.router

import kotlinx.coroutines.flow.StateFlow

interface VpnSource {
    val active: StateFlow<Boolean>
}
