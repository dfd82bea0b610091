/*
 * Casts the event to UserDeleted, throwing on any other type, then flags that contact deleted.
 */
package org.evvato.sync.data.repository.messaging

import org.evvato.sync.network.ws.WsEvent

internal suspend fun MessagePipelineImpl.markUserDeleted(event: WsEvent) {
    val e = event as WsEvent.UserDeleted
    contactRepository.setDeleted(e.userId, true)
}
