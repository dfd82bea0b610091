package org.evvato.sync.data.repository.messaging

import android.util.Log
import org.evvato.sync.BuildConfig
import org.evvato.sync.data.model.GroupMessage

internal class SendGroupMessageAck(private val impl: MessagePipelineImpl, private val msg: GroupMessage) {
    suspend operator fun invoke(ack: MessagePipelineImpl.SentAck) {
        // Marks the group message "sent" and stores the server message id from the socket
        // acknowledgement, so later lookups can match it.
        impl.groupRepository.updateSentAck(msg.id, "sent", ack.serverMessageId)
        if (BuildConfig.DEBUG) Log.d("MsgPipeline", "[GROUP-SEND] ACK received, serverMsgId=${ack.serverMessageId}")
    }
}
