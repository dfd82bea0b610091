package org.evvato.sync.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.evvato.sync.data.model.MessageLike
import org.evvato.sync.ui.components.bubble.MessageGroupInfo
import org.evvato.sync.ui.theme.Spacing

/**
 * Message list with date section headers and scroll-to-bottom FAB.
 *
 * @param topContentPadding  Total height above the list (TopAppBar + context banner).
 *   An extra 8.dp is added on top of this value.
 * @param bottomContentPadding  Total height of the compose bar + extra banners
 *   so the last message is visible above the input field.
 */
@Composable
fun <T : MessageLike> MessageListScaffold(
    groupedMessages: List<MessageGroupInfo<T>>,
    dateSections: List<Pair<String, List<MessageGroupInfo<T>>>>,
    listState: LazyListState,
    selectionMode: Boolean,
    selectedIds: Set<String>,
    onToggleSelection: (String) -> Unit,
    onStartSelection: (String) -> Unit,
    onSwipeReply: (T) -> Unit,
    scope: CoroutineScope,
    bottomContentPadding: Dp = 0.dp,
    topContentPadding: Dp = 0.dp,
    modifier: Modifier = Modifier,
    /** Custom renderer for a single item. Return true from the lambda to handle it; false to default. */
    renderItem: (@Composable (item: MessageGroupInfo<T>, isSelected: Boolean) -> Boolean)? = null,
    /** Render the MessageBubble for each item that wasn't handled by renderItem. */
    renderBubble: @Composable (item: MessageGroupInfo<T>, isSelected: Boolean) -> Unit,
) {
    // Read once here so every row receives the same scheme.
    val colorScheme = MaterialTheme.colorScheme

    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // reverseLayout makes index 0 sit at the bottom, so the bottom padding keeps the newest
        // message clear of the compose bar.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                top = topContentPadding + 8.dp, // extra 8dp of top spacing
                bottom = bottomContentPadding
            ),
            reverseLayout = true,
        ) {
            // Message ids serve as item keys across every section, so an id repeated anywhere in
            // the list makes LazyColumn throw; header keys carry a "date_" prefix so they stay
            // apart from message ids.
            dateSections.forEach { (dateKey, messages) ->
                items(
                    count = messages.size,
                    key = { messages[it].message.id },
                    contentType = {
                        messages[it].message.attachment?.let { attachment ->
                            attachment::class.simpleName ?: "attachment"
                        } ?: "text"
                    }
                ) { index ->
                    SectionItem(
                        messages, index, selectedIds,
                        renderItem,
                        colorScheme, selectionMode,
                        onStartSelection, onToggleSelection,
                        onSwipeReply, renderBubble
                    )
                }

                // With reverseLayout the list fills from the bottom, so the header emitted after a
                // section's messages draws above them; the list is expected to put the newest
                // section first.
                item(key = "date_$dateKey") {
                    with(DateSectionHeader(dateKey)) { invoke() }
                }
            }
        }

        // Scroll-to-bottom FAB — tracks new messages received while scrolled up
        val isNearBottom by remember { derivedStateOf { listState.firstVisibleItemIndex <= 3 } }
        // Track how many messages we had when user left the bottom
        var messageCountAtScroll by remember { mutableStateOf(groupedMessages.size) }
        // While near the bottom the baseline follows the current size and the badge shows 0; once
        // scrolled up, the count is the growth since then. Example: the user leaves the bottom
        // with 40 groups and 3 arrive, so the badge shows 3. A shrinking list is clamped to 0.
        val newMessageCount = remember(groupedMessages.size, isNearBottom) {
            if (isNearBottom) {
                messageCountAtScroll = groupedMessages.size
                0
            } else {
                (groupedMessages.size - messageCountAtScroll).coerceAtLeast(0)
            }
        }
        // Near the bottom means one of the first four items in reversed order is first visible,
        // which is the newest end of the list.
        val showFab = !isNearBottom && groupedMessages.isNotEmpty()
        // Keyed on listState and scope so the FAB gets the same lambda across recompositions
        // unless one of them changes.
        val onScrollToBottom: () -> Unit = remember(listState, scope) {
            { scope.launch(block = ScrollToTop(listState)) }
        }
        ScrollToBottomFab(
            visible = showFab,
            newMessageCount = newMessageCount,
            onClick = onScrollToBottom,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(
                    end = Spacing.screenHorizontal,
                    bottom = bottomContentPadding + 12.dp,
                )
        )
    }
}

/**
 * Shared body of one list row, pulled out of the items block; the lambdas are noinline because
 * they are stored in callbacks or invoked as composables.
 */
@Composable
private inline fun <T : MessageLike> SectionItem(
    messages: List<MessageGroupInfo<T>>,
    index: Int,
    selectedIds: Set<String>,
    noinline renderItem: (@Composable (MessageGroupInfo<T>, Boolean) -> Boolean)?,
    colorScheme: ColorScheme,
    selectionMode: Boolean,
    noinline onStartSelection: (String) -> Unit,
    noinline onToggleSelection: (String) -> Unit,
    noinline onSwipeReply: (T) -> Unit,
    noinline renderBubble: @Composable (MessageGroupInfo<T>, Boolean) -> Unit,
) {
    val item = messages[index]
    val isSelected = item.message.id in selectedIds
    // A null renderItem counts as not handled, so the default MessageItem is drawn.
    val handled = renderItem?.invoke(item, isSelected) ?: false
    if (!handled) {
        // A tap outside selection mode starts selection with this message, the same as a long
        // press.
        MessageItem(
            item = item,
            colorScheme = colorScheme,
            selectionMode = selectionMode,
            isSelected = isSelected,
            onLongPress = { onStartSelection(item.message.id) },
            onTap = {
                if (selectionMode) onToggleSelection(item.message.id)
                else onStartSelection(item.message.id)
            },
            onSwipeReply = { onSwipeReply(item.message) },
            content = {
                renderBubble(item, isSelected)
            },
        )
    }
}
