/*
 * Handles websocket events; on ContactLinkedBy it syncs the sender's profile and then emits on
 * _closeMyQr, and it ignores every other event.
 */
package org.evvato.sync.ui.screens.settings

import kotlinx.coroutines.flow.FlowCollector
import org.evvato.sync.network.ws.WsEvent

class WsEventCollector(private val model: SettingsViewModel) : FlowCollector<WsEvent> {
    override suspend fun emit(value: WsEvent) {
        if (value is WsEvent.ContactLinkedBy) {
            model.syncContactProfile(value.from)
            model._closeMyQr.tryEmit(Unit)
        }
    }
}
