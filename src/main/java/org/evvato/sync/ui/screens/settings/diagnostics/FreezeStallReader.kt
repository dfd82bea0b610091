/*
 * Reads a transfer chunk by chunk and classifies how it ended: full or deadline (Clean), early EOF
 * (Truncated/Failed), or long silence (Frozen).
 */
package org.evvato.sync.ui.screens.settings.diagnostics

import org.evvato.sync.network.router.FreezeOutcome

object FreezeStallReader {
    // `readChunk` returns the bytes read (>0), 0 when nothing arrived, or a
    // negative value on EOF.
    suspend fun classify(
        readChunk: suspend () -> Int,
        total: Long,
        deadlineAtMs: Long,
        clock: () -> Long,
    ): FreezeOutcome {
        // 15 × 1024 = 15360 bytes. Below this, EOF or timeout gives Failed instead of Truncated or
        // Clean, and silence never counts as Frozen.
        val plausibleMinimum = 15L * 1024
        val frozenAfterMs = 3_000L
        var received = 0L
        var silentMs = 0L
        var lastTickMs = clock()
        while (received < total && clock() < deadlineAtMs) {
            val n = readChunk()
            if (n < 0) {
                return if (received >= plausibleMinimum) {
                    FreezeOutcome.Truncated(received)
                } else {
                    FreezeOutcome.Failed("eof at ${received}B", received)
                }
            }
            if (n == 0) {
                val now = clock()
                // Silence adds up only across back-to-back zero reads, and a backwards clock adds
                // nothing. With data at 0 ms and empty reads at 1500 and 3200, silentMs becomes
                // 3200, which gives Frozen if at least 15360 bytes arrived.
                silentMs += (now - lastTickMs).coerceAtLeast(0)
                lastTickMs = now
                if (received >= plausibleMinimum && silentMs >= frozenAfterMs) {
                    return FreezeOutcome.Frozen(received)
                }
            } else {
                received += n
                silentMs = 0
                // Restarting the tick here measures silence from the last data read.
                lastTickMs = clock()
            }
        }
        if (received >= total) {
            return FreezeOutcome.Clean(received)
        }
        // The deadline passed with at least 15360 bytes, which still counts as Clean.
        return if (received >= plausibleMinimum) {
            FreezeOutcome.Clean(received)
        } else {
            FreezeOutcome.Failed("timeout at ${received}B", received)
        }
    }
}
