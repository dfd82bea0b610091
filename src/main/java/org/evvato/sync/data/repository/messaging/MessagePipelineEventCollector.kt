/*
 * Routes each parsed WsEvent by type to a handler on MessagePipelineImpl or on its callManager.
 * Branches called inline finish before emit returns, so the upstream flow waits on them. Branches
 * wrapped in scope.launch run concurrently, and their failures surface in scope rather than in
 * this try block. The Disconnected branch fails and empties the pendingSent map that the pipeline
 * shares for outstanding ACK waits.
 */
package org.evvato.sync.data.repository.messaging

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.evvato.sync.BuildConfig
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.network.ws.WsEvent

/**
 * Inbound side of the pipeline. Collects the parsed [WsEvent] stream
 * from the WS layer and dispatches each event to the appropriate
 * handler.
 *
 *   • Per-event exceptions are caught + logged but do NOT cancel the
 *     collector.
 *   • `CancellationException` is re-thrown, as is any failure that
 *     signals deferred storage recovery.
 *   • Events without a branch here are ignored.
 */
internal class MessagePipelineEventCollector(
    private val impl: MessagePipelineImpl,
    private val scope: CoroutineScope,
) : FlowCollector<WsEvent> {

    /**
     * Called once per event by the upstream collect; a throw from here ends that collection, which
     * is why only cancellation and deferred storage recovery are let out.
     */
    override suspend fun emit(event: WsEvent) {
        try {
            when (event) {
                is WsEvent.IncomingMessage -> impl.receiveMessage(event)
                is WsEvent.GroupMessage -> impl.receiveGroupMessage(event)
                is WsEvent.MessageSent -> impl.handleSent(event)
                is WsEvent.GroupMessageSent -> impl.handleGroupSent(event)
                is WsEvent.MessageDelivered -> impl.handleDelivered(event)
                is WsEvent.MessagesRead -> impl.handleRead(event)
                is WsEvent.GroupRead -> impl.handleGroupRead(event)
                is WsEvent.MessageDeleted -> impl.handleRemoteDelete(event)
                is WsEvent.GroupMessageDeleted -> impl.handleRemoteGroupDelete(event)
                is WsEvent.MessageEdited -> impl.handleRemoteEdit(event)
                is WsEvent.Reaction -> impl.handleRemoteReaction(event)
                is WsEvent.GroupReaction -> impl.handleGroupReaction(event)
                is WsEvent.NewContact -> impl.handleNewContact(event)
                is WsEvent.ContactLinkedBy -> scope.launch {
                    // Builds a ContactLinkedEvent for this event and invokes it in its own
                    // coroutine.
                    ContactLinkedEvent(event, impl)()
                }
                is WsEvent.UserDeleted -> scope.launch { impl.markUserDeleted(event) }
                is WsEvent.UserOnline -> impl.markUserOnline(event)
                is WsEvent.UserOffline -> impl.markUserOffline(event)
                is WsEvent.NicknameUpdate -> scope.launch { impl.contactRepository.insertOrUpdateNickname(event.userId, event.nickname) }
                is WsEvent.AvatarUpdate -> scope.launch { impl.onAvatarUpdate(event) }
                is WsEvent.GroupAvatarUpdate -> scope.launch { impl.onGroupAvatarUpdate(event) }
                is WsEvent.GroupAvatarUpdated -> scope.launch { impl.onGroupAvatarUpdated(event) }
                is WsEvent.AuthOk -> scope.launch { impl.runStartupSync() }
                is WsEvent.PeerQueueId -> scope.launch {
                    // The old contact row is read before the new queue id is written, so the
                    // comparison below sees the previous value.
                    val existing = impl.contactRepository.getById(event.from)
                    impl.contactRepository.setPeerInboxQueueId(event.from, event.queueId)
                    // Group relay pushes to each member's queue id; rows of groups the peer is
                    // not in are left unchanged.
                    impl.groupRepository.observeGroups().first().forEach {
                        // Uses only the first emission of observeGroups, a one-off snapshot of the
                        // groups at this moment.
                        impl.groupMemberDao.setInboxQueueId(it.id, event.from, event.queueId)
                    }
                    // A stored "A" replaced by "B" triggers invalidation. A null stored id,
                    // meaning no earlier value or no contact row, does not. Neither does an
                    // unchanged id.
                    if (existing?.peerInboxQueueId != null && existing.peerInboxQueueId != event.queueId) {
                        impl.contactRepository.invalidateQueueIdSync(event.from)
                    }
                    if (BuildConfig.DEBUG) {
                        // Only the first 8 characters of the sender id are logged, and only in
                        // debug builds.
                        Log.d("MsgPipeline", "[RELAY] stored peer queueId from=${event.from.take(8)}")
                    }
                }
                is WsEvent.Disconnected -> {
                    // The socket is gone: fail every outstanding ACK wait
                    // and forget them.
                    val casualties = impl.pendingSent.size
                    // The count is taken before clearing so the log reports how many waits were
                    // failed.
                    if (casualties > 0) {
                        // Each completion is wrapped in runCatching so a throw on one deferred
                        // does not stop the others from being failed.
                        impl.pendingSent.values.forEach { deferred ->
                            runCatching { deferred.completeExceptionally(IllegalStateException("WS disconnected")) }
                        }
                        // The map is emptied only after every deferred has been completed, so no
                        // waiter is dropped without an exception.
                        impl.pendingSent.clear()
                        Log.d("MsgPipeline", "[WS-DISCONNECT] cancelled $casualties pending ACK(s)")
                    }
                }
                // Call signalling is routed to the CallManager.
                is WsEvent.CallOffer -> impl.callManager.handleCallOffer(event)
                is WsEvent.CallAnswer -> impl.callManager.handleCallAnswer(event)
                is WsEvent.CallIce -> impl.callManager.handleCallIce(event)
                is WsEvent.CallHangup -> impl.callManager.handleCallHangup(event)
                is WsEvent.CallCamera -> impl.callManager.handleCallCamera(event)
                is WsEvent.CallDismiss -> impl.callManager.handleCallDismiss(event)
                is WsEvent.CallSignal -> scope.launch { EncryptedCallSignal(impl, event)() }
                is WsEvent.GroupUpdate -> scope.launch { GroupUpdate(impl, event)() }
                is WsEvent.MessageExpired -> scope.launch { impl.markMessageExpired(event) }
                else -> Unit
            }
        } catch (ce: CancellationException) {
            // This must come before the Throwable catch, or cancellation of the collecting
            // coroutine would be logged and swallowed.
            throw ce
        } catch (t: Throwable) {
            // Storage recovery is pending: let the failure propagate.
            if (isStorageRecoveryDeferred(t)) {
                throw t
            }
            // Logs the event's class name with the stack trace, then returns normally so the next
            // event is still collected.
            Log.e("MsgPipeline", "inbound handler threw for ${event::class.simpleName} — receiver survives", t)
        }
    }
}
