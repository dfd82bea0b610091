/*
 * Hilt entry point on the singleton component, letting composables such as NetworkStatusBadge
 * obtain TunnelSelector through EntryPointAccessors.
 */
package org.evvato.sync.ui.components

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import org.evvato.sync.network.router.TunnelSelector

@EntryPoint
@InstallIn(SingletonComponent::class)
interface NetworkStatusBadgeEntryPoint {
    /**
     * Supplies the selector whose state the badge collects.
     */
    fun tunnelSelector(): TunnelSelector
}
