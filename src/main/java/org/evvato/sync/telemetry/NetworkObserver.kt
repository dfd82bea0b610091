package org.evvato.sync.telemetry

/**
 * Entry point for network telemetry: callers hand over an event and return at once.
 */
interface NetworkObserver {
    fun record(event: NetworkEvent)
}
