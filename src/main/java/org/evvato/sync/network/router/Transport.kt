/*
 * Enumerates the four transport kinds that can be chosen for a connection.
 */
package org.evvato.sync.network.router

enum class Transport {
    REALITY_DIRECT,
    VLESS_WSS_CF,
    LOCAL_BYEDPI,
    DIRECT,
}
