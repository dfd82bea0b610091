package org.evvato.sync.network.ws.fsm

/**
 * Identity handle for a socket that the reducer passes around by reference.
 */
interface SocketRef
