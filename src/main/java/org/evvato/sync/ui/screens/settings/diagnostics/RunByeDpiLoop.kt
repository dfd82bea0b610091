package org.evvato.sync.ui.screens.settings.diagnostics

import org.evvato.sync.network.byedpi.ByeDpiProxy

/**
 * Starts the ByeDPI proxy on the given file descriptor.
 */
internal suspend fun runByeDpiLoop(proxy: ByeDpiProxy, fd: Int) {
    // Suspends for as long as the proxy keeps running on fd.
    proxy.startProxy(fd)
}
