package org.evvato.sync.network.http

/**
 * Routing mode for messaging traffic:
 *
 *  - [OFF]  Always use the WebSocket.
 *
 *  - [AUTO] Dynamic. WebSocket normally; HTTP while the detector
 *           signature reports a freeze
 *           (`Signature.freezeDetected == true`).
 *
 *  - [ON]   Always use HTTP.
 */
enum class HttpTransportMode { OFF, AUTO, ON }
