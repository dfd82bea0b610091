package org.evvato.sync.data.repository.messaging

import android.util.Log
import org.evvato.sync.BuildConfig
import org.evvato.sync.data.model.Message

internal class SendMessageHttpAck(private val impl: MessagePipelineImpl, private val msg: Message) {
    suspend operator fun invoke(serverSeq: Long) {
        // HTTP path: marks the message "Sent" using the sequence number the server returned, not a
        // socket acknowledgement.
        impl.chatRepository.updateSentAck(msg.id, "Sent", serverSeq)
        if (BuildConfig.DEBUG) Log.d("MsgPipeline", "[SEND] HTTP ack, serverMsgId=$serverSeq")
    }
}
