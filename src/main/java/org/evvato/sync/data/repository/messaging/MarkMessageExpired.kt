/*
 * Casts the event to MessageExpired, throwing on any other type, then marks that message id
 * failed.
 */
package org.evvato.sync.data.repository.messaging

import org.evvato.sync.network.ws.WsEvent

internal suspend fun MessagePipelineImpl.markMessageExpired(event: WsEvent) {
    val e = event as WsEvent.MessageExpired
    chatRepository.markFailed(e.messageId)
}
