/*
 * Stops a tunnel engine, returning any thrown exception as a failed Result.
 */
package org.evvato.sync.network.router

/**
 * Callers must check the Result to learn whether stopping failed.
 */
internal suspend fun stopEngineResult(engine: TunnelEngineApi): Result<Unit> =
    runCatching { engine.stop() }
