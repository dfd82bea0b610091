package org.evvato.sync.network.http

/**
 * Compile-time default for which messaging transport to use.
 *
 * Default is [HttpTransportMode.OFF]: messaging always runs over the
 * WebSocket.
 */
val HTTP_TRANSPORT_MODE: HttpTransportMode = HttpTransportMode.OFF
