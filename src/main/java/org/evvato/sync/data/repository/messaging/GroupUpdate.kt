/*
 * Passes a GroupUpdate socket event to MessagePipelineImpl.handleGroupUpdate; other event types
 * fail the cast.
 */
package org.evvato.sync.data.repository.messaging

import org.evvato.sync.network.ws.WsEvent

internal class GroupUpdate(private val impl: MessagePipelineImpl, private val event: WsEvent) {
    suspend operator fun invoke() {
        impl.handleGroupUpdate(event as WsEvent.GroupUpdate)
    }
}
