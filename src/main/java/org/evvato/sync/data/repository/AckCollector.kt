/*
 * Watches WebSocket events for one outbox entry and settles a shared deferred. A send ACK whose
 * client message id matches the entry gives success with the server message id, and any disconnect
 * gives failure. Faults in the handler are logged and swallowed, except cancellation and
 * storage-recovery errors.
 */
package org.evvato.sync.data.repository

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.data.local.entity.OutboxEntity
import org.evvato.sync.network.ws.WsEvent

/**
 * Resolves the outer deferred when this entry's ACK arrives, or with a failure on disconnect.
 */
internal class AckCollector(
    private val entry: OutboxEntity,
    private val deferred: CompletableDeferred<OutboxWorker.DirectPushResult>,
) : FlowCollector<WsEvent> {
    override suspend fun emit(value: WsEvent) {
        // Contain a handler-body fault to this one ACK event.
        try {
            when (value) {
                is WsEvent.MessageSent ->
                    if (value.clientMsgId == entry.clientMsgId) {
                        // takeIf turns a non-positive id into null, so a messageId of 0 still
                        // counts as success but carries no id. complete does nothing once the
                        // deferred is settled.
                        deferred.complete(OutboxWorker.DirectPushResult(true, value.messageId.takeIf { it > 0 }))
                    }
                is WsEvent.GroupMessageSent ->
                    if (value.clientMsgId == entry.clientMsgId) {
                        deferred.complete(OutboxWorker.DirectPushResult(true, value.messageId.takeIf { it > 0 }))
                    }
                is WsEvent.Disconnected ->
                    deferred.complete(OutboxWorker.DirectPushResult(false))
                else -> Unit
            }
        } catch (ce: CancellationException) {
            // Rethrown so that cancelling the collecting coroutine still stops it.
            throw ce
        } catch (t: Throwable) {
            // Errors for which isStorageRecoveryDeferred is true leave emit and end the collection
            // instead of being logged.
            if (isStorageRecoveryDeferred(t)) throw t
            Log.e("OutboxWorker", "[OUTBOX] ACK collector body threw — ignoring this event", t)
        }
    }
}
