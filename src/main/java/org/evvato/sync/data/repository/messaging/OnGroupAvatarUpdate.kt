/*
 * Casts to GroupAvatarUpdate, throwing on other types, and passes the whole event to
 * handleGroupAvatarUpdate.
 */
package org.evvato.sync.data.repository.messaging

import org.evvato.sync.network.ws.WsEvent

internal suspend fun MessagePipelineImpl.onGroupAvatarUpdate(event: WsEvent) {
    handleGroupAvatarUpdate(event as WsEvent.GroupAvatarUpdate)
}
