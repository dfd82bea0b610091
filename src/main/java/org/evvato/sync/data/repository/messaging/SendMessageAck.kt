package org.evvato.sync.data.repository.messaging

import android.util.Log
import org.evvato.sync.BuildConfig
import org.evvato.sync.data.model.Message

internal class SendMessageAck(private val impl: MessagePipelineImpl, private val msg: Message) {
    suspend operator fun invoke(ack: MessagePipelineImpl.SentAck) {
        // Records "Sent" and the server message id from the socket acknowledgement against the
        // local message id.
        impl.chatRepository.updateSentAck(msg.id, "Sent", ack.serverMessageId)
        if (BuildConfig.DEBUG) Log.d("MsgPipeline", "[SEND] ACK received, serverMsgId=${ack.serverMessageId}")
    }
}
