package org.evvato.sync.network.http

/**
 * Resolved messaging transport. WS = WebSocket; HTTP = HTTP messenger.
 */
enum class MessagingTransport { WS, HTTP }
