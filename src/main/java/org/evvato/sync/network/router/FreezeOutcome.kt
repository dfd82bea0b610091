package org.evvato.sync.network.router

/**
 * The 4-way classification of a single [FreezeProbe] handshake-plus-stream
 * attempt against the relay.
 *
 *   - [Clean]      — handshake completed AND enough bytes streamed.
 *   - [Frozen]     — handshake completed BUT stream stalled before the threshold.
 *   - [Truncated]  — connection terminated before the threshold could be read.
 *   - [Failed]     — pre-handshake error.
 */
sealed interface FreezeOutcome {
    /** Handshake completed AND the stream was read through cleanly. */
    data class Clean(val fullBytes: Long) : FreezeOutcome

    /**
     * Handshake completed but stream stalled before the freeze threshold
     * could be read.
     */
    data class Frozen(val bytesBeforeStall: Long) : FreezeOutcome

    /**
     * Connection terminated but before the freeze threshold could be reached.
     */
    data class Truncated(val bytesBeforeCut: Long) : FreezeOutcome

    /** Pre-handshake failure, with a human-readable [reason]. */
    data class Failed(val reason: String, val bytesBeforeFail: Long = 0L) : FreezeOutcome
}
