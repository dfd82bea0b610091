/*
 * Adapts Message objects to the generic bubble layer. ChatBubble renders one message through
 * BubbleContent. The two list helpers first tag messages with grouping info, then bucket those
 * results by date. Run computeMessageGrouping before groupMessagesByDate, because the latter takes
 * the former's output type.
 */
package org.evvato.sync.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.evvato.sync.data.model.Message
import org.evvato.sync.ui.components.bubble.BubbleContent
import org.evvato.sync.ui.components.bubble.MessageGroupInfo
import org.evvato.sync.ui.components.bubble.computeGrouping
import org.evvato.sync.ui.components.bubble.groupByDate
import kotlin.Pair

/**
 * Thin typed wrapper around [BubbleContent]: unpacks the [Message] fields
 * and forwards the callbacks.
 */
@Composable
fun ChatBubble(
    message: Message,
    isMine: Boolean,
    modifier: Modifier = Modifier,
    isFirstInGroup: Boolean = true,
    showTimestamp: Boolean = true,
    showReactionBar: Boolean = false,
    onToggleReactionBar: (() -> Unit)? = null,
    onLongClick: ((Message) -> Unit)? = null,
    onReactionClick: ((String) -> Unit)? = null,
    onReactionLongClick: ((String) -> Unit)? = null,
    onImageClick: ((String) -> Unit)? = null,
    onImageLongPress: ((String) -> Unit)? = null,
    onReplyClick: ((String) -> Unit)? = null,
    onBurnAfterListen: (() -> Unit)? = null,
    photoSelectionMode: Boolean = false,
    selectedPhotoUrls: Set<String> = emptySet(),
) {
    // Every argument is named except the null after reactions, which fills whatever parameter
    // follows reactions in BubbleContent's signature. onLongClick is wrapped so BubbleContent
    // always receives a non-null lambda. That lambda passes this message when a callback was
    // supplied and does nothing otherwise.
    BubbleContent(
        text = message.text,
        timestamp = message.timestamp,
        isMine = isMine,
        modifier = modifier,
        isFirstInGroup = isFirstInGroup,
        showTimestamp = showTimestamp,
        burned = message.burned,
        burnOnRead = message.burnOnRead,
        ttl = message.ttl,
        expiresAt = message.expiresAt,
        isForwarded = message.isForwarded,
        editedAt = message.editedAt,
        status = message.status,
        attachment = message.attachment,
        attachments = message.attachments,
        replyTo = message.replyTo,
        reactions = message.reactions,
        null,
        showReactionBar = showReactionBar,
        onToggleReactionBar = onToggleReactionBar,
        onLongClick = { onLongClick?.invoke(message) },
        onReactionClick = onReactionClick,
        onReactionLongClick = onReactionLongClick,
        onImageClick = onImageClick,
        onImageLongPress = onImageLongPress,
        onReplyClick = onReplyClick,
        onBurnAfterListen = onBurnAfterListen,
        photoSelectionMode = photoSelectionMode,
        selectedPhotoUrls = selectedPhotoUrls,
        isRich = message.isRich,
    )
}

/**
 * Typed shim over [computeGrouping] for [Message] lists; messages further
 * apart than [thresholdMs] start a new group.
 */
fun computeMessageGrouping(
    messages: List<Message>,
    myUserId: String,
    thresholdMs: Long = 2L * 60_000L
): List<MessageGroupInfo<Message>> = computeGrouping(messages, myUserId, thresholdMs)

/**
 * This is a pass-through to groupByDate. Each pair holds a string key and the grouped entries
 * under it, in the order groupByDate returns them.
 */
fun groupMessagesByDate(
    messages: List<MessageGroupInfo<Message>>
): List<Pair<String, List<MessageGroupInfo<Message>>>> = groupByDate(messages)
