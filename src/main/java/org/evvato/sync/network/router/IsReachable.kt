package org.evvato.sync.network.router

import java.net.InetSocketAddress
import java.net.Socket

/** Synchronous raw-TCP connect-with-timeout to port 443. Errors while closing are ignored. */
private fun isReachable(ip: String): Boolean {
    val socket = Socket()
    return try {
        // This blocks the calling thread for up to 4000 ms. Any connect failure counts as
        // unreachable.
        socket.connect(
            InetSocketAddress(ip, 443),
            4000,
        )
        true
    } catch (e: Exception) {
        false
    } finally {
        runCatching { socket.close() }
    }
}
