/*
 * Exposes the sending side of the shared messaging pipeline as one injectable singleton.
 * One-to-one messages, group messages, deletions, call signals and group-key delivery each pass
 * straight through to the same pipeline instance. No state or ordering is kept here beyond that
 * shared reference.
 */
package org.evvato.sync.data.repository.messaging

import javax.inject.Inject
import javax.inject.Singleton

import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.data.model.Message

/**
 * Outgoing API. Each call delegates to [MessagePipelineImpl] and returns
 * its [Result] unchanged.
 */
@Singleton
class MessageSender @Inject constructor(
    private val impl: MessagePipelineImpl,
) {
    suspend fun sendMessage(msg: Message, contactId: String): Result<Unit> =
        impl.sendMessage(msg, contactId)

    suspend fun sendGroupMessage(msg: GroupMessage): Result<Unit> =
        impl.sendGroupMessage(msg)

    suspend fun sendControlDelete(targetMsgId: String, contactId: String): Result<Unit> =
        impl.sendControlDelete(targetMsgId, contactId)

    /**
     * This is the same deletion control as the contact variant, but it is addressed by group id.
     */
    suspend fun sendGroupControlDelete(targetMsgId: String, groupId: String): Result<Unit> =
        impl.sendGroupControlDelete(targetMsgId, groupId)

    /**
     * The defaults are applied here, so the pipeline always receives explicit data and isVideo
     * values.
     */
    suspend fun sendCallSignal(
        contactId: String,
        signalType: String,
        data: String = "",
        isVideo: Boolean = false,
    ): Result<Unit> = impl.sendCallSignal(contactId, signalType, data, isVideo)

    suspend fun sendGroupKeyToMember(memberId: String, keyPayload: String): Result<Unit> =
        impl.sendGroupKeyToMember(memberId, keyPayload)
}
