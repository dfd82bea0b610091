package org.evvato.sync.network.router

/**
 * Performs a connectivity probe AND measures the bytes streamed before
 * stall/cut/completion.
 *
 * Contract:
 *   - [probe] wraps every failure mode into a [FreezeOutcome].
 *   - [socksPort] is the SOCKS5 proxy port to route through, or null for none.
 *   - [timeoutMs] is total wall-clock budget including handshake + stream.
 */
interface FreezeProbe {
    /**
     * Run a single probe. The returned [FreezeOutcome] indicates whether
     * the path is usable as-is, freezing mid-stream, cut off, or
     * outright failing.
     */
    suspend fun probe(
        socksPort: Int?,
        timeoutMs: Long,
    ): FreezeOutcome

    /**
     * Sizes are in bytes. The 15,360-byte threshold must stay below PROBE_BYTES (32,768), or a
     * healthy stream could never count as past the freeze point. With 4,096-byte reads, the
     * threshold is passed on the fourth full read (16,384 bytes). STALL_MS should fit inside the
     * caller's timeoutMs.
     */
    companion object {
        /** Bytes that must be read before a stream counts as past the freeze point. */
        const val FREEZE_THRESHOLD_BYTES: Long = 15 * 1024L

        /** Probe stream budget, above [FREEZE_THRESHOLD_BYTES]. */
        const val PROBE_BYTES: Long = 32 * 1024L

        /**
         * If no bytes arrive within this window, the stream is classified as
         * [FreezeOutcome.Frozen] rather than [FreezeOutcome.Truncated].
         */
        const val STALL_MS: Long = 3_000L

        /** Read-buffer length for each `read` on the stream. */
        const val READ_BUFFER_BYTES: Int = 4 * 1024
    }
}
