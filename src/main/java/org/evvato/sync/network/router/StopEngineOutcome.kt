package org.evvato.sync.network.router

// Result-обёртка над stop()
internal suspend fun stopEngineOutcome(engine: TunnelEngineApi): Result<Unit> = runCatching { engine.stop() }
