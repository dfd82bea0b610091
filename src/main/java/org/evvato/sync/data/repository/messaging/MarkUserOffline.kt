package org.evvato.sync.data.repository.messaging

import org.evvato.sync.network.ws.WsEvent

internal suspend fun MessagePipelineImpl.markUserOffline(event: WsEvent) {
    // The cast throws unless the event is UserOffline. A null or non-numeric lastSeen keeps the
    // previously stored value.
    val e = event as WsEvent.UserOffline
    contactRepository.setOnline(e.userId, false)
    // lastSeen is only stored when it parses as a number
    e.lastSeen?.toLongOrNull()?.let { contactRepository.setLastSeen(e.userId, it) }
}
