package org.evvato.sync.data.repository.messaging

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.SharedFlow

/**
 * Public façade over [MessagePipelineImpl]: forwards its
 * [notificationEvents] and the dead-drop receive entry point, so
 * callers need not reach for the pipeline class itself.
 */
@Singleton
class MessageReceiver @Inject constructor(
    private val impl: MessagePipelineImpl,
) {

    /** Stream of incoming-message notification events. */
    val notificationEvents: SharedFlow<MessagePipelineImpl.NotificationEvent>
        get() = impl.notificationEvents

    /**
     * Hands one dead-drop payload fetched from [boxId] of group
     * [groupId] to the pipeline.
     */
    suspend fun receiveDeadDropMessage(
        groupId: String,
        boxId: String,
        encryptedPayloadBase64: String,
        serverTimestamp: String,
    ): Boolean = impl.receiveDeadDropMessage(
        groupId,
        boxId,
        encryptedPayloadBase64,
        serverTimestamp,
    )
}
