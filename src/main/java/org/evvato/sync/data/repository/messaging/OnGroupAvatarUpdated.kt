/*
 * Casts to GroupAvatarUpdated, throwing on other types, and passes only its groupId to
 * fetchAndApplyGroupAvatar.
 */
package org.evvato.sync.data.repository.messaging

import org.evvato.sync.network.ws.WsEvent

internal suspend fun MessagePipelineImpl.onGroupAvatarUpdated(event: WsEvent) {
    fetchAndApplyGroupAvatar((event as WsEvent.GroupAvatarUpdated).groupId)
}
