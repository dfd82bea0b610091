package org.evvato.sync.network.ws

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReconnectStrategyTest {
    @Test
    fun noFailureMeansImmediateReconnect() {
        assertEquals(0L, ReconnectStrategy().nextDelayMs(0, FailureReason.Unknown))
    }

    @Test
    fun delayStaysWithinTheCapScaledByTheReason() {
        val strategy = ReconnectStrategy(random = Random(7))
        repeat(200) {
            val overload = strategy.nextDelayMs(40, FailureReason.ServerOverload)
            val network = strategy.nextDelayMs(40, FailureReason.NetworkError)
            assertTrue(overload in 50L..90_000L)
            assertTrue(network in 50L..15_000L)
        }
        // A draw near the top shows the ceiling really is lifted for overload.
        assertTrue((1..200).any { strategy.nextDelayMs(40, FailureReason.ServerOverload) > 30_000L })
    }

    @Test
    fun firstAttemptDrawsBelowTheRawBase() {
        val strategy = ReconnectStrategy(random = Random(1))
        repeat(100) { assertTrue(strategy.nextDelayMs(1, FailureReason.Unknown) in 50L..500L) }
    }
}
