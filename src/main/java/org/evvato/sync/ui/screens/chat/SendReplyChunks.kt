package org.evvato.sync.ui.screens.chat

import kotlinx.coroutines.delay
import org.evvato.sync.data.model.Message

/** Постепенная высылка чанков */
internal suspend fun sendReplyChunks(
    chunks: List<String>,
    viewModel: DialogViewModel,
    reply: Message,
) {
    // reply-связь только для первого чанка
    chunks.forEachIndexed { i, chunk ->
        if (i > 0) delay(50)  // 50мс между сообщениями
        // Only the first chunk carries the reply link; later chunks go out plain, each after a
        // 50ms pause.
        viewModel.sendTextOnly(chunk, if (i == 0) reply else null)
    }
}
