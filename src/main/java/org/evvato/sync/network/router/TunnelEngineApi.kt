/*
 * Tunnel engine contract; sequentialFallbackPort waits on its nullable SOCKS port until it is
 * non-null.
 */
package org.evvato.sync.network.router

import kotlinx.coroutines.flow.StateFlow

interface TunnelEngineApi {
    val socksPort: StateFlow<Int?>
    suspend fun activate(method: TunnelMethod)
    suspend fun stop()
}
