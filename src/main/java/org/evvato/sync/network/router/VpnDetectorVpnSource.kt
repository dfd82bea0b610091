/*
 * Adapts VpnDetector to VpnSource, reading the detector's active flow on every access.
 */
package org.evvato.sync.network.router

import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import org.evvato.sync.network.tunnel.VpnDetector

class VpnDetectorVpnSource @Inject constructor(
    private val detector: VpnDetector,
) : VpnSource {
    override val active: StateFlow<Boolean> get() = detector.active
}
