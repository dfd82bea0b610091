/*
 * Draws the chat history by passing grouped messages and date sections to MessageListScaffold
 * along with two render lambdas. renderItem draws compromised markers and call events itself and
 * returns true for them. For every other message it returns false, leaving that message to the
 * scaffold, which also receives renderBubble for building a ChatBubble. The caller owns the
 * message selection state and the photo multi-selection state; this function only reads them and
 * reports every user action through callbacks keyed by message id.
 */
package org.evvato.sync.ui.screens.chat.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope

import org.evvato.sync.data.model.Message
import org.evvato.sync.ui.components.ChatBubble
import org.evvato.sync.ui.components.MessageListScaffold
import org.evvato.sync.ui.components.bubble.CallEventCard
import org.evvato.sync.ui.components.bubble.CompromisedCard
import org.evvato.sync.ui.components.bubble.MessageGroupInfo
import org.evvato.sync.ui.components.bubble.isCallEvent
import org.evvato.sync.ui.components.bubble.isCompromisedMarker
import org.evvato.sync.ui.theme.hapticCombinedClickable

/**
 * When onReactionLongClick is null, bubbles get no reaction long-click handler. When
 * onImageLongPress is null, image long presses and photo-select taps do nothing.
 */
@Composable
fun ChatMessageList(
    groupedMessages: List<MessageGroupInfo<Message>>,
    dateSections: List<Pair<String, List<MessageGroupInfo<Message>>>>,
    listState: LazyListState,
    selectionMode: Boolean,
    selectedIds: Set<String>,
    activeReactionBarId: String?,
    onToggleSelection: (String) -> Unit,
    onStartSelection: (String) -> Unit,
    onBubbleLongPress: (Message) -> Unit,
    onToggleReactionBar: (String) -> Unit,
    onReactionClick: (String, String) -> Unit,
    onReactionLongClick: ((String, String) -> Unit)? = null,
    onImageClick: ((String) -> Unit)?,
    onImageLongPress: ((String, String) -> Unit)? = null,
    onReplyClick: (String) -> Unit,
    onSwipeReply: (Message) -> Unit,
    onBurnAfterListen: (String) -> Unit,
    onCallEventTap: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    // Photo multi-selection
    photoSelection: PhotoSelectionState? = null,
    // Extra list padding
    bottomContentPadding: Dp = 0.dp,
    topContentPadding: Dp = 0.dp,
    // Optional Modifier from caller
    modifier: Modifier = Modifier,
) {
    // Read once per composition so that selected call-event rows can be tinted with the primary
    // colour at 10% alpha.
    val cs = MaterialTheme.colorScheme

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
        renderItem = { info, isSelected ->
            val message = info.message
            val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestamp))
            when {
                // The compromised check runs before the call-event check, so text that matches
                // both is shown as a compromised card. The time is formatted as HH:mm in the
                // default locale, so a 2:05 pm timestamp renders as 14:05.
                isCompromisedMarker(message.text) -> {
                    CompromisedCard(timestamp = time)
                    true
                }
                // Call events take part in message selection like bubbles do, but they draw their
                // own checkbox and highlight.
                isCallEvent(message.text) -> {
                    // Haptic click handling and selection background for call-event rows
                    val callEventMod = Modifier
                        .fillMaxWidth()
                        .then(
                            if (isSelected) Modifier.background(cs.primary.copy(alpha = 0.10f))
                            else Modifier
                        )
                    // A long press starts selection with this message when none is active, and
                    // toggles it otherwise. A tap toggles it during selection, and otherwise calls
                    // onCallEventTap.
                    Row(
                        modifier = callEventMod.hapticCombinedClickable(
                            onLongClick = {
                                if (!selectionMode) onStartSelection(message.id)
                                else onToggleSelection(message.id)
                            },
                            onClick = {
                                if (selectionMode) onToggleSelection(message.id)
                                else onCallEventTap()
                            }
                        ),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The checkbox animates in only while selection mode is on and sits 8dp
                        // from the start, before the card.
                        AnimatedVisibility(visible = selectionMode) {
                            SelectionCheckbox(
                                isSelected = isSelected,
                                modifier = Modifier.padding(start = 8.dp)
                            )
                        }
                        CallEventCard(callText = message.text, timestamp = time)
                    }
                    true
                }
                else -> false
            }
        },
        renderBubble = { info, _ ->
            val isThisMessagePhotoSelected = photoSelection?.messageId == info.message.id
            ChatBubble(
                message = info.message,
                isMine = info.isMine,
                isFirstInGroup = info.isFirstInGroup,
                showTimestamp = info.showTimestamp,
                showReactionBar = activeReactionBarId == info.message.id,
                onToggleReactionBar = { onToggleReactionBar(info.message.id) },
                onLongClick = onBubbleLongPress,
                onReactionClick = { emoji -> onReactionClick(info.message.id, emoji) },
                onReactionLongClick = onReactionLongClick?.let { cb ->
                    { emoji -> cb(info.message.id, emoji) }
                },
                onImageClick = if (isThisMessagePhotoSelected) {
                    // In photo-select mode taps go to onImageLongPress
                    { imageUrl -> onImageLongPress?.invoke(info.message.id, imageUrl); Unit }
                } else if (!selectionMode && photoSelection == null) {
                    // The caller's image tap handler is used only when neither message selection
                    // nor photo selection is active.
                    onImageClick
                } else {
                    // During message selection, or while photo selection targets a different
                    // message, image taps are disabled.
                    null
                },
                onImageLongPress = if (photoSelection != null && isThisMessagePhotoSelected) {
                    // For every other message, a long press forwards the message id and image url
                    // to onImageLongPress.
                    null // already in photo selection, no further long press
                } else {
                    { imageUrl -> onImageLongPress?.invoke(info.message.id, imageUrl) }
                },
                onReplyClick = onReplyClick,
                onBurnAfterListen = if (info.message.burnOnRead) {
                    { onBurnAfterListen(info.message.id) }
                } else null,
                photoSelectionMode = isThisMessagePhotoSelected,
                selectedPhotoUrls = if (isThisMessagePhotoSelected) {
                    // isThisMessagePhotoSelected can only be true when photoSelection is non-null.
                    // A null photoSelection yields a null messageId, which cannot equal the String
                    // message id.
                    photoSelection!!.selectedUrls
                } else emptySet(),
            )
        }
    )
}
