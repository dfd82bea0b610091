/*
 * Casts the event to UserOnline, throwing on any other type, then sets that contact online.
 */
package org.evvato.sync.data.repository.messaging

import org.evvato.sync.network.ws.WsEvent

internal suspend fun MessagePipelineImpl.markUserOnline(event: WsEvent) {
    val e = event as WsEvent.UserOnline
    contactRepository.setOnline(e.userId, true)
}
