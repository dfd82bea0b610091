/*
 * Renders a group chat's message list. MessageListScaffold handles the list layout, date sections,
 * multi-select and swipe-to-reply, and each item is drawn as a GroupBubble. Screen-level callbacks
 * take a message id, so each item binds its own message's id into them. Reaction-bar visibility
 * and photo-selection state are matched against the current message id, so they affect only one
 * bubble at a time.
 */
package org.evvato.sync.ui.screens.group.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.ui.components.GroupBubble
import org.evvato.sync.ui.components.MessageListScaffold
import org.evvato.sync.ui.components.bubble.MessageGroupInfo
import org.evvato.sync.ui.screens.chat.components.PhotoSelectionState

@Composable
fun GroupChatMessageList(
    groupedMessages: List<MessageGroupInfo<GroupMessage>>,
    dateSections: List<Pair<String, List<MessageGroupInfo<GroupMessage>>>>,
    listState: LazyListState,
    selectionMode: Boolean,
    selectedIds: Set<String>,
    activeReactionBarId: String?,
    onToggleSelection: (String) -> Unit,
    onStartSelection: (String) -> Unit,
    onBubbleLongPress: (GroupMessage) -> Unit,
    onToggleReactionBar: (String) -> Unit,
    onReactionClick: (String, String) -> Unit,
    onReactionLongClick: ((String, String) -> Unit)? = null,
    onImageClick: ((String) -> Unit)?,
    onImageLongPress: ((String, String) -> Unit)? = null,
    onReplyClick: (String) -> Unit,
    onSwipeReply: (GroupMessage) -> Unit,
    onBurnAfterListen: (String) -> Unit,
    onShowReaders: ((String) -> Unit)? = null,
    scope: CoroutineScope,
    photoSelection: PhotoSelectionState? = null,
    bottomContentPadding: Dp = 0.dp,
    topContentPadding: Dp = 0.dp,
    modifier: Modifier = Modifier,
) {
    // Only list-wide parameters go to the scaffold. Everything bubble-specific is applied in the
    // trailing lambda for each item, and that lambda ignores its second argument.
    MessageListScaffold(
        groupedMessages = groupedMessages,
        dateSections = dateSections,
        listState = listState,
        selectionMode = selectionMode,
        selectedIds = selectedIds,
        onToggleSelection = onToggleSelection,
        onStartSelection = onStartSelection,
        onSwipeReply = onSwipeReply,
        scope = scope,
        bottomContentPadding = bottomContentPadding,
        topContentPadding = topContentPadding,
        modifier = modifier,
    ) { info, _ ->
        val msgPhotoSelected = photoSelection?.messageId == info.message.id
        // For a tap on an image, the photo-selected message sends the tap to onImageLongPress with
        // its id and the URL. Other messages pass onImageClick only when neither multi-select nor
        // any photo selection is active, and otherwise pass null. Example: with photoSelection on
        // message "a", bubble "b" gets no tap handler, but its long press still forwards ("b",
        // url). A null photoSelection makes msgPhotoSelected false, so the !! below runs only when
        // photoSelection is non-null.
        GroupBubble(
            message = info.message,
            isMine = info.isMine,
            isFirstInGroup = info.isFirstInGroup,
            showTimestamp = info.showTimestamp,
            showReactionBar = activeReactionBarId == info.message.id,
            onToggleReactionBar = { onToggleReactionBar(info.message.id) },
            onReactionClick = { emoji -> onReactionClick(info.message.id, emoji) },
            onReactionLongClick = onReactionLongClick?.let { handler -> { emoji -> handler(info.message.id, emoji) } },
            onLongClick = onBubbleLongPress,
            onImageClick = if (msgPhotoSelected) { url -> onImageLongPress?.invoke(info.message.id, url) ?: Unit } else if (!selectionMode && photoSelection == null) onImageClick else null,
            onImageLongPress = if (photoSelection != null && msgPhotoSelected) null else { url -> onImageLongPress?.invoke(info.message.id, url) },
            onReplyClick = onReplyClick,
            onBurnAfterListen = if (info.message.burnOnRead) {
                { onBurnAfterListen(info.message.id) }
            } else null,
            onShowReaders = if (info.isMine && onShowReaders != null) {
                { onShowReaders(info.message.id) }
            } else null,
            photoSelectionMode = msgPhotoSelected,
            selectedPhotoUrls = if (msgPhotoSelected) photoSelection!!.selectedUrls else emptySet(),
        )
    }
}
