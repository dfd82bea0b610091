/*
 * Adapts group chat messages to the shared bubble renderer and exposes the shared grouping and
 * date-bucketing helpers typed for GroupMessage. GroupBubble unpacks a message's fields into
 * BubbleContent, while the two helpers forward straight to computeGrouping and groupByDate. The
 * date helper takes exactly the list type the grouping helper returns, so grouping runs first and
 * its result is then bucketed by date.
 */
package org.evvato.sync.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.ui.components.bubble.BubbleContent
import org.evvato.sync.ui.components.bubble.MessageGroupInfo
import org.evvato.sync.ui.components.bubble.computeGrouping
import org.evvato.sync.ui.components.bubble.groupByDate

/**
 * The long-click callback is always handed to BubbleContent as a lambda that supplies this
 * message, so a null onLongClick becomes a no-op rather than a missing handler.
 */
@Composable
fun GroupBubble(
    message: GroupMessage,
    isMine: Boolean,
    modifier: Modifier = Modifier,
    isFirstInGroup: Boolean = true,
    showTimestamp: Boolean = true,
    showReactionBar: Boolean = false,
    onToggleReactionBar: (() -> Unit)? = null,
    onReactionClick: ((String) -> Unit)? = null,
    onReactionLongClick: ((String) -> Unit)? = null,
    onLongClick: ((GroupMessage) -> Unit)? = null,
    onImageClick: ((String) -> Unit)? = null,
    onImageLongPress: ((String) -> Unit)? = null,
    onReplyClick: ((String) -> Unit)? = null,
    onBurnAfterListen: (() -> Unit)? = null,
    onShowReaders: (() -> Unit)? = null,
    photoSelectionMode: Boolean = false,
    selectedPhotoUrls: Set<String> = emptySet(),
) {
    // The sender nickname appears only on others' messages that start a run: isMine=false with
    // isFirstInGroup=true gives fromNickname, and any other combination gives null.
    BubbleContent(
        text = message.text, timestamp = message.timestamp, isMine = isMine,
        modifier = modifier, isFirstInGroup = isFirstInGroup, showTimestamp = showTimestamp,
        burned = message.burned, burnOnRead = message.burnOnRead, ttl = message.ttl,
        expiresAt = message.expiresAt, isForwarded = message.isForwarded,
        status = message.status, attachment = message.attachment,
        attachments = message.attachments, replyTo = message.replyTo,
        reactions = message.reactions,
        senderLabel = if (!isMine && isFirstInGroup) message.fromNickname else null,
        showReactionBar = showReactionBar,
        onToggleReactionBar = onToggleReactionBar, onLongClick = { onLongClick?.invoke(message) },
        onReactionClick = onReactionClick, onReactionLongClick = onReactionLongClick,
        onImageClick = onImageClick, onImageLongPress = onImageLongPress,
        onReplyClick = onReplyClick, onBurnAfterListen = onBurnAfterListen,
        onShowReaders = onShowReaders,
        photoSelectionMode = photoSelectionMode, selectedPhotoUrls = selectedPhotoUrls,
        isRich = message.isRich)
}

/** Re-export: message grouping for group chat messages. */
fun computeGroupMessageGrouping(
    messages: List<GroupMessage>,
    myUserId: String,
    thresholdMs: Long = 2 * 60 * 1000L,
): List<MessageGroupInfo<GroupMessage>> {
    // The default threshold is 2 * 60 * 1000 = 120000 ms, two minutes; it is passed unchanged to
    // computeGrouping with myUserId.
    return computeGrouping(messages, myUserId, thresholdMs)
}

/** Re-export: group by date label. */
fun groupGroupMessagesByDate(
    messages: List<MessageGroupInfo<GroupMessage>>,
): List<Pair<String, List<MessageGroupInfo<GroupMessage>>>> {
    // Each pair holds a date label and the grouped messages under it.
    return groupByDate(messages)
}
