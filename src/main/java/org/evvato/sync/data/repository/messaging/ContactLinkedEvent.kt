/*
 * Syncs the profile of the user who linked this contact, taken from a ContactLinkedBy socket
 * event.
 */
package org.evvato.sync.data.repository.messaging

import android.util.Log
import org.evvato.sync.BuildConfig
import org.evvato.sync.network.ws.WsEvent

internal class ContactLinkedEvent(private val event: WsEvent, private val impl: MessagePipelineImpl) {
    suspend operator fun invoke() {
        if (BuildConfig.DEBUG) Log.d("MsgPipeline", "[CONTACT-LINK] from=${(event as WsEvent.ContactLinkedBy).from.take(8)}")
        // Any other event type makes this cast throw ClassCastException.
        impl.contactRepository.syncContactProfile((event as WsEvent.ContactLinkedBy).from)
    }
}
