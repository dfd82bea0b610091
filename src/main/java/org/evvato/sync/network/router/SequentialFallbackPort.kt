package org.evvato.sync.network.router

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

// Suspends until the engine publishes a SOCKS port and returns it.
suspend fun sequentialFallbackPort(engine: TunnelEngineApi): Int =
    engine.socksPort.filterNotNull().first()
