package org.evvato.sync.network.router

/**
 * Where subsequent sync traffic should be sent.
 *
 * Three states, not two:
 * - [isIdle] — the engine is stopped. No traffic.
 * - [isDirect] — the engine is running but no circumvention needed; sockets
 *   go direct.
 * - [isActive] — the engine is running AND circumvention is active; sockets
 *   go via loopback SOCKS5.
 *
 * Carries no socket references and is value-comparable.
 */
data class WorkingTransport(
    val socksPort: Int?,
    val method: TunnelMethod?,
    /** True iff the engine is stopped. */
    val isIdle: Boolean,
) {
    /** Engine running, no circumvention needed — sockets go direct. */
    val isDirect: Boolean
        get() = !isIdle && socksPort == null && method == null

    /** Engine running with circumvention active — sockets go via loopback SOCKS5. */
    val isActive: Boolean
        get() = !isIdle && socksPort != null && method != null

    /**
     * Each constant sets all three fields, so exactly one of isIdle, isDirect and isActive holds.
     * Data-class equality means a freshly built value equals the matching constant.
     */
    companion object {
        /**
         * Both isDirect and isActive read false here because they require !isIdle.
         */
        val Idle = WorkingTransport(socksPort = null, method = null, isIdle = true)
        val Direct = WorkingTransport(socksPort = null, method = null, isIdle = false)
        /**
         * Both method and port are non-null, which isActive requires.
         */
        fun active(method: TunnelMethod, socksPort: Int) =
            WorkingTransport(socksPort = socksPort, method = method, isIdle = false)
    }
}
