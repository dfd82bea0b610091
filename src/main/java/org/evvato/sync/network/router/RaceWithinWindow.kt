package org.evvato.sync.network.router

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Запускаем все методы параллельно; первый успех в пределах 15 секунд
 * побеждает, остальные корутины отменяются, после чего вызывается [cleanupLosers].
 */
internal suspend fun TunnelActivatorImpl.raceWithinWindow(
    byXray: List<TunnelMethod>,
    byByeDpi: List<TunnelMethod>,
    direct: TunnelMethod?,
): TunnelActivatorImpl.RaceWinner? = coroutineScope {
    // Shared by all engine jobs and awaited below; a CompletableDeferred keeps only its first
    // completion.
    val signal = CompletableDeferred<TunnelActivatorImpl.RaceWinner>()

    // Каждый движок последовательно проверяет свои методы,
    // но сами движки запускаются параллельно.
    val xrayJob = if (byXray.isNotEmpty()) async {
        runSequentialOnEngine(byXray, xrayEngine, "xray", signal)
    } else null
    val byeJob = if (byByeDpi.isNotEmpty()) async {
        runSequentialOnEngine(byByeDpi, byeDpiEngine, "byedpi", signal)
    } else null
    val directJob = direct?.let { async { runDirect(it, signal) } }

    // If nothing completes the signal within 15 s, this yields null rather than throwing.
    val winner = withTimeoutOrNull(15_000L) { signal.await() }

    // Cancel in every case, because coroutineScope would otherwise wait for the remaining jobs
    // before returning.
    xrayJob?.cancel(); byeJob?.cancel(); directJob?.cancel()

    if (winner != null) {
        cleanupLosers(winner)
        winner
    } else null
}
