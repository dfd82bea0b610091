/*
 * Routes each messaging call from the rest of the app to one of five injected components, so
 * callers only need this single injected class. The facade keeps no state of its own: the decoy
 * flag is read and written on impl, and notification events come straight from receiver's flow.
 * Receiving is started through startReceiving, which hands one caller-supplied coroutine scope to
 * both impl and the scheduler.
 */
package org.evvato.sync.data.repository

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.repository.messaging.MessagePipelineImpl
import org.evvato.sync.data.repository.messaging.MessageReceiver
import org.evvato.sync.data.repository.messaging.MessageSender
import org.evvato.sync.data.repository.messaging.OutboxScheduler
import org.evvato.sync.data.repository.messaging.RelayDispatcher
import org.evvato.sync.network.api.IncomingMessageDto

/**
 * Public facade over the messaging layer. It owns no logic itself — every method
 * delegates to one component:
 *   - [impl]: session state, retries, ephemeral signals, incoming HTTP messages and receiving.
 *   - [sender]: outgoing messages, deletes, call signals and group keys.
 *   - [receiver]: notification events and dead-drop ingestion.
 *   - [scheduler]: started alongside receiving.
 *   - [relay]: relayed blob handling.
 */
@Singleton
class MessagePipeline @Inject constructor(
    internal val impl: MessagePipelineImpl,
    private val sender: MessageSender,
    private val receiver: MessageReceiver,
    private val scheduler: OutboxScheduler,
    private val relay: RelayDispatcher,
) {
    /**
     * The getter reads impl's flag on each access, so a change made through setDecoySession, or
     * directly on impl, is seen at once.
     */
    val isDecoySession get() = impl.isDecoySession
    fun setDecoySession(value: Boolean) { impl.isDecoySession = value }
    /**
     * Because this is a getter, each access returns whatever flow receiver exposes at that moment;
     * nothing is cached in this class.
     */
    val notificationEvents: SharedFlow<MessagePipelineImpl.NotificationEvent> get() = receiver.notificationEvents

    // --- Outgoing (sender) ---
    suspend fun sendMessage(msg: Message, contactId: String): Result<Unit> = sender.sendMessage(msg, contactId)
    suspend fun sendGroupMessage(msg: GroupMessage): Result<Unit> = sender.sendGroupMessage(msg)
    suspend fun sendControlDelete(targetMsgId: String, contactId: String): Result<Unit> =
        sender.sendControlDelete(targetMsgId, contactId)
    suspend fun sendGroupControlDelete(targetMsgId: String, groupId: String): Result<Unit> =
        sender.sendGroupControlDelete(targetMsgId, groupId)
    /**
     * Callers sending a plain signal can pass only the contact and signal type; the defaults for
     * data and isVideo are applied here before forwarding.
     */
    suspend fun sendCallSignal(contactId: String, signalType: String, data: String = "", isVideo: Boolean = false): Result<Unit> =
        sender.sendCallSignal(contactId, signalType, data, isVideo)
    suspend fun sendGroupKeyToMember(memberId: String, keyPayload: String): Result<Unit> =
        sender.sendGroupKeyToMember(memberId, keyPayload)

    // --- Outbox (impl) ---
    suspend fun manualRetry(messageId: String, isGroup: Boolean) = impl.manualRetry(messageId, isGroup)

    // --- Ephemeral signals (impl) ---
    fun sendTyping(toUserId: String) = impl.sendTyping(toUserId)
    suspend fun broadcastGroupAvatar(groupId: String, avatarUri: String) = impl.broadcastGroupAvatar(groupId, avatarUri)

    // --- Inbound (receiver + relay + impl) ---
    suspend fun receiveDeadDropMessage(groupId: String, boxId: String, encryptedPayloadBase64: String, serverTimestamp: String): Boolean =
        receiver.receiveDeadDropMessage(groupId, boxId, encryptedPayloadBase64, serverTimestamp)
    /**
     * The Boolean comes from relay unchanged, just as the dead-drop call above returns receiver's
     * result as is.
     */
    suspend fun handleRelayedBlob(queueId: String, blob: ByteArray): Boolean = relay.handleRelayedBlob(queueId, blob)
    suspend fun handleIncomingHttpMessage(dto: IncomingMessageDto) = impl.handleIncomingHttpMessage(dto)

    // --- Scheduler / lifecycle ---
    suspend fun fetchPending() = impl.fetchPending()
    /**
     * Both components get the same scope, impl first and then the scheduler. Nothing here prevents
     * a second call from starting them again.
     */
    fun startReceiving(scope: CoroutineScope) {
        impl.startReceiving(scope)
        scheduler.start(scope)
    }

    // --- Debug ---
    fun testPoisonMessage() = impl.testPoisonMessage()
    fun testDumpState() = impl.testDumpState()
}
