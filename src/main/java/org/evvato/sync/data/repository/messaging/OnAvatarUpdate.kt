/*
 * Casts to AvatarUpdate, throwing on other types, and passes the whole event to
 * handleAvatarUpdate.
 */
package org.evvato.sync.data.repository.messaging

import org.evvato.sync.network.ws.WsEvent

internal suspend fun MessagePipelineImpl.onAvatarUpdate(event: WsEvent) {
    handleAvatarUpdate(event as WsEvent.AvatarUpdate)
}
