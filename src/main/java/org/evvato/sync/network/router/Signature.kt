/*
 * Holds boolean flags for detected network interference, each false by default, along with the
 * time the result was produced.
 */
package org.evvato.sync.network.router

data class Signature(
    val dnsPoisoned: Boolean = false,
    val sniInspected: Boolean = false,
    val ipFiltered: Boolean = false,
    val throttled: Boolean = false,
    val activeProbing: Boolean = false,
    val rstInjection: Boolean = false,
    val ja3Detected: Boolean = false,
    val freezeDetected: Boolean = false,
    val probeIncomplete: Boolean = false,
    val producedAtMs: Long = 0L,
) {
    /**
     * True only if all nine flags are false, so an incomplete probe also counts as not clean;
     * producedAtMs plays no part.
     */
    val isClean: Boolean
        get() = !dnsPoisoned && !sniInspected && !ipFiltered && !throttled &&
            !activeProbing && !rstInjection && !ja3Detected && !freezeDetected &&
            !probeIncomplete

    companion object {
        val Clean = Signature()
    }
}
