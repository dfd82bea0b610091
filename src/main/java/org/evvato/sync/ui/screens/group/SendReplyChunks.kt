/*
 * Sends chunks in order as separate text messages, only the first replying to reply, with 50 ms
 * between sends.
 */
package org.evvato.sync.ui.screens.group

import kotlinx.coroutines.delay
import org.evvato.sync.data.model.GroupMessage

internal suspend fun sendReplyChunks(
    chunks: List<String>,
    viewModel: GroupDialogViewModel,
    reply: GroupMessage?,
) {
    chunks.forEachIndexed { i, chunk ->
        if (i > 0) delay(50)
        viewModel.sendTextOnly(chunk, replyToMessage = if (i == 0) reply else null)
    }
}
