package org.evvato.sync.network.ws

import java.security.SecureRandom
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Traffic analysis resistance via Gaussian-distributed noise packets.
 *
 * Sends random noise through the given sink at random intervals to obscure
 * traffic patterns from network observers.
 */
class NoiseShaper(
    private val scope: CoroutineScope,
    private val sendFn: (ByteArray) -> Unit,
) {
    private var job: Job? = null
    private val random = SecureRandom()
    private var enabled = false

    // State machine: idle → burst → pause → idle
    private var state = State.IDLE

    private enum class State { IDLE, BURST, PAUSE }

    /**
     * With mean 96 and sigma 32, the clamp at 32 and 200 sits 2 and about 3.25 sigmas out, so most
     * samples pass through unclamped.
     */
    companion object {
        /** Noise packet sizes: Gaussian(mean, sigma) clamped to [NOISE_MIN, NOISE_MAX]. */
        private const val NOISE_MEAN = 96.0
        private const val NOISE_SIGMA = 32.0
        private const val NOISE_MIN = 32
        private const val NOISE_MAX = 200
    }

    /**
     * Start noise shaping. No-op if already started.
     */
    fun start() {
        // The flag is a plain field, so a second start() is only ignored when both calls come from
        // the same thread.
        if (enabled) return
        enabled = true

        job = scope.launch {
            // Checking enabled as well as isActive lets stop() end the loop after the current
            // delay even if the job was not cancelled.
            while (isActive && enabled) {
                val delayMs = when (state) {
                    State.IDLE -> {
                        // Idle: 2000-6999ms before the next burst
                        state = State.BURST
                        2000L + random.nextInt(5000)
                    }
                    State.BURST -> {
                        // Burst: send 1-3 packets with 50-249ms spacing
                        val burstSize = 1 + random.nextInt(3)
                        // A burst spends 50-249 ms per packet on top of the 100-599 ms returned
                        // afterwards before PAUSE.
                        repeat(burstSize) {
                            sendNoise()
                            val burstDelay = 50L + random.nextInt(200)
                            delay(burstDelay)
                        }
                        // Then 100-599ms before the pause phase
                        state = State.PAUSE
                        100L + random.nextInt(500)
                    }
                    State.PAUSE -> {
                        // Pause: 500-2499ms before going idle
                        state = State.IDLE
                        500L + random.nextInt(2000)
                    }
                }
                delay(delayMs)
            }
        }
    }

    /**
     * Stop noise shaping.
     */
    fun stop() {
        enabled = false
        job?.cancel()
        job = null
    }

    private fun sendNoise() {
        val size = sampleGaussianSize()
        val noise = ByteArray(size)
        random.nextBytes(noise)
        // A failing sink must not end the coroutine, so one dropped packet leaves the loop
        // running.
        try {
            sendFn(noise)
        } catch (e: Exception) {
            // Non-fatal: noise is best-effort
        }
    }

    /**
     * Sample from a normal (Gaussian) distribution using Box-Muller transform.
     * Clamped to [NOISE_MIN, NOISE_MAX].
     */
    private fun sampleGaussianSize(): Int {
        // Adding 1 keeps u1 in (0, 1], so ln(u1) is never ln(0); u1 = 1 gives z0 = 0 and a size of
        // 96.
        val u1 = (random.nextInt(Int.MAX_VALUE) + 1).toDouble() / Int.MAX_VALUE
        val u2 = random.nextInt(Int.MAX_VALUE).toDouble() / Int.MAX_VALUE
        val z0 = sqrt(-2.0 * ln(u1)) * cos(2.0 * Math.PI * u2)
        val size = (NOISE_MEAN + NOISE_SIGMA * z0).toInt()
        return size.coerceIn(NOISE_MIN, NOISE_MAX)
    }
}
