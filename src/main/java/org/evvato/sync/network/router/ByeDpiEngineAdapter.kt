package org.evvato.sync.network.router

import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import org.evvato.sync.network.tunnel.ByeDpiEngine

/**
 * Production [TunnelEngineApi]: a thin forward over `ByeDpiEngine`. The engine's errors
 * propagate unchanged.
 */
class ByeDpiEngineAdapter @Inject constructor(
    private val engine: ByeDpiEngine,
) : TunnelEngineApi {
    /**
     * Getter delegates on every read, so callers always see the engine's own StateFlow, null until
     * a port is set.
     */
    override val socksPort: StateFlow<Int?> get() = engine.socksPort

    /**
     * Suspends until the engine finishes, and its exceptions reach the caller unchanged.
     */
    override suspend fun activate(method: TunnelMethod) { engine.activate(method) }

    override suspend fun stop() { engine.stop() }
}
