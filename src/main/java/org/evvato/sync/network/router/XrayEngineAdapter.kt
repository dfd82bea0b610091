/*
 * Exposes XrayEngine through TunnelEngineApi by delegating every member, holding no state of its
 * own.
 */
package org.evvato.sync.network.router

import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import org.evvato.sync.network.tunnel.XrayEngine

/**
 * Adapter forwarding all calls to [XrayEngine].
 */
class XrayEngineAdapter @Inject constructor(
    private val engine: XrayEngine,
) : TunnelEngineApi {
    override val socksPort: StateFlow<Int?>
        get() = engine.socksPort
    /**
     * The interface's activate maps to the engine's differently named activateMethod.
     */
    override suspend fun activate(method: TunnelMethod) = engine.activateMethod(method)
    override suspend fun stop() = engine.stop()
}
