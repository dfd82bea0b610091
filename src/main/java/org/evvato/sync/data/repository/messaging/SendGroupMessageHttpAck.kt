package org.evvato.sync.data.repository.messaging

import android.util.Log
import org.evvato.sync.BuildConfig
import org.evvato.sync.data.model.GroupMessage

internal class SendGroupMessageHttpAck(private val impl: MessagePipelineImpl, private val msg: GroupMessage) {
    suspend operator fun invoke(serverSeq: Long) {
        // Sets the group message to "sent" with the server sequence from the HTTP path. This is
        // the same write the socket acknowledgement makes.
        impl.groupRepository.updateSentAck(msg.id, "sent", serverSeq)
        if (BuildConfig.DEBUG) Log.d("MsgPipeline", "[GROUP-SEND] HTTP ack, serverMsgId=$serverSeq")
    }
}
