/*
 * Shows the selection header for the chosen messages, wires its copy, delete, forward, edit and
 * retry actions to the shared selection state and the view model, and draws a divider below it.
 * Most of these actions clear the selection when they finish, but delete only opens the
 * confirmation popup.
 */
package org.evvato.sync.ui.screens.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.evvato.sync.data.model.Message
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.screens.chat.components.SelectionHeader
import org.evvato.sync.ui.screens.forward.ForwardPayload

@Composable
internal fun ColumnScope.DialogScreenTopBar(
    selectedIds: MutableState<Set<String>>,
    messages: State<List<Message>>,
    context: Context,
    clearSelection: () -> Unit,
    canRetry: Boolean,
    canEdit: Boolean,
    singleSelected: Message?,
    viewModel: DialogViewModel,
    onForward: () -> Unit,
    editingMessageId: MutableState<String?>,
    showDeletePopup: MutableState<Boolean>,
) {
    // Copy joins the text of the selected messages in timestamp order, one message per line, so
    // three messages picked out of order still paste oldest first.
    SelectionHeader(
        selectedCount = selectedIds.value.size,
        canEdit = canEdit,
        canRetry = canRetry,
        onClear = { clearSelection() },
        onCopy = {
            val text = messages.value
                .filter { selectedIds.value.contains(it.id) }
                .sortedBy { it.timestamp }
                .joinToString("\n") { it.text }
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("messages", text))
            clearSelection()
        },
        onDelete = { showDeletePopup.value = true },
        onForward = {
            val msg = messages.value.firstOrNull { it.id == selectedIds.value.first() }
            if (msg != null) {
                // Forward uses only the message matching the first id in the selected set, and
                // does nothing if that id is no longer in the list.
                ForwardPayload.set(msg.text, msg.attachment, msg.isRich)
                clearSelection()
                onForward()
            }
        },
        onEdit = {
            singleSelected?.let {
                // Edit stores the message id and loads its text and rich flag into the composer,
                // but only when exactly one message is selected.
                editingMessageId.value = it.id
                viewModel.setComposerText(it.text, it.isRich)
                clearSelection()
            }
        },
        onRetry = {
            singleSelected?.let { viewModel.retryMessage(it.id) }
            clearSelection()
        },
    )
    GlowDivider()
}
