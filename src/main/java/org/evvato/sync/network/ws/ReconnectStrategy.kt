package org.evvato.sync.network.ws

import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

class ReconnectStrategy(
    private val baseMs: Long = DEFAULT_BASE_MS,
    private val factor: Double = DEFAULT_FACTOR,
    private val capMs: Long = DEFAULT_CAP_MS,
    private val random: Random = Random.Default
) {
    /**
     * Returns the next reconnect delay in milliseconds.
     *
     * The capped value is `min( base * factor^(attempt-1), cap * reason.backoffMultiplier)`;
     * the result is drawn uniformly from `[50, max(capped + 1, 150))` ms.
     *
     * @param attempt Consecutive failed attempts, 1-based. `attempt <= 0` returns 0.
     * @param reason  Failure reason scaling the ceiling.
     * @return Non-negative delay in milliseconds.
     */
    fun nextDelayMs(attempt: Int, reason: FailureReason): Long {
        // Callers that have not failed yet get an immediate reconnect.
        if (attempt <= 0) return 0
        val raw = baseMs * factor.pow(attempt - 1)
        // Example: ServerOverload scales the 30000 ms cap to 90000 ms, while NetworkError halves
        // it to 15000 ms.
        val effectiveCap = min(capMs * reason.backoffMultiplier, Long.MAX_VALUE.toDouble())
        val cappedMs = min(raw, effectiveCap).toLong().coerceAtLeast(0L)
        val floor = 50L
        val jitterWindow = 100L
        // The upper bound never drops below 150, so even attempt 1 (500 ms raw) draws from [50,
        // 501) and tiny caps still give 50-149 ms.
        val upperExclusive = (1L + cappedMs).coerceAtLeast(floor + jitterWindow)
        return random.nextLong(floor, upperExclusive)
    }

    companion object {
        const val DEFAULT_BASE_MS = 500L
        const val DEFAULT_FACTOR = 1.5
        const val DEFAULT_CAP_MS = 30_000L
    }
}
