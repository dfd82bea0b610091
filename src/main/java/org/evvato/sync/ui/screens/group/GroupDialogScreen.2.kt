/*
 * Private event handlers for a group chat screen. Each one takes the screen's Compose state
 * holders, the view model and navigation callbacks. It reads current values through helpers such
 * as currentMessages and currentSelectedIds, acts on the view model, then resets the UI flags it
 * owns through setters such as setSelectionMode. Because the state is shared as MutableState,
 * those writes drive the screen's next recomposition. Handlers capture every value they need
 * before clearing state, since launched coroutines and callbacks run after the reset.
 */
package org.evvato.sync.ui.screens.group

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.ui.components.PhantomComposerController
import org.evvato.sync.ui.components.bubble.MessageGroupInfo
import org.evvato.sync.ui.components.permission.AppPermission
import org.evvato.sync.ui.components.splitMessage
import org.evvato.sync.ui.screens.forward.ForwardPayload

private fun scrollToReplyTarget(
    groupedMessages: List<MessageGroupInfo<GroupMessage>>,
    scope: CoroutineScope,
    listState: LazyListState,
    replyId: String,
) {
    // indexOfFirst yields -1 when the reply target is not in the grouped list, and takeIf drops
    // that case, so no scroll is launched.
    groupedMessages.indexOfFirst { it.message.id == replyId }
        .takeIf { it >= 0 }
        ?.let { index -> scope.launch { listState.animateScrollToItem(index) } }
}

private fun removePendingAttachment(
    viewModel: GroupDialogViewModel,
    pendingAttachments: State<List<org.evvato.sync.data.model.Attachment>>,
    index: Int,
) {
    // The current list is copied before removal, so the state's own list is never changed in
    // place. The index must lie within that list.
    val updated = currentPendingAttachments(pendingAttachments).toMutableList().apply {
        removeAt(index)
    }
    viewModel.setPendingAttachments(updated)
}

private fun forwardSelectedMessage(
    onForward: () -> Unit,
    messages: State<List<org.evvato.sync.data.model.GroupMessage>>,
    selectedIds: MutableState<Set<String>>,
    selectionMode: MutableState<Boolean>,
) {
    // Only the first selected id is used. If no message matches it, selection is left as is and
    // onForward is not called.
    val msg = currentMessages(messages).find { it.id == (currentSelectedIds(selectedIds).firstOrNull() ?: "") }
    if (msg != null) {
        // The payload is stored before onForward runs, so the forward destination can read it.
        ForwardPayload.set(msg.text, msg.attachment, msg.isRich)
        setSelectionMode(selectionMode, false)
        setSelectedIds(selectedIds, emptySet())
        onForward()
    }
}

private fun sendComposerText(
    composerController: PhantomComposerController,
    viewModel: GroupDialogViewModel,
    scope: CoroutineScope,
    pendingAttachments: State<List<Attachment>>,
    replyToMessage: MutableState<GroupMessage?>,
) {
    val text = composerController.textPlain()
    // Long texts without attachments are split into several messages.
    if (currentPendingAttachments(pendingAttachments).isNotEmpty() || text.trim().length <= 2000) {
        viewModel.send(currentReplyTo(replyToMessage))
        setReplyTo(replyToMessage, null)
        return
    }
    // The composer is cleared first because the text was already captured above and the chunks are
    // sent from that copy.
    viewModel.clearComposer()
    val parts = splitMessage(text.trim())
    // The reply target is read before it is reset, so the later coroutine still gets it.
    val replyTo = currentReplyTo(replyToMessage)
    setReplyTo(replyToMessage, null)
    scope.launch { sendChunks(parts, viewModel, replyTo) }
}

private fun startVoiceRecording(
    context: Context,
    viewModel: GroupDialogViewModel,
    audioRequester: () -> Unit,
    permGrantedAt: MutableState<Long>,
) {
    // Ignore presses within a second of the permission being granted.
    if (System.currentTimeMillis() - permissionGrantedAt(permGrantedAt) < 1000L) return
    // Permission is checked at press time. Without it the requester is invoked and no recording
    // begins.
    val hasMic = ContextCompat.checkSelfPermission(context, AppPermission.MICROPHONE.manifestName()) == PackageManager.PERMISSION_GRANTED
    if (hasMic) {
        viewModel.voiceRecording.beginRecording()
    } else {
        audioRequester()
    }
}

private fun onLocationClick(
    locationRequester: () -> Unit,
    showAttachMenu: MutableState<Boolean>,
) {
    setShowAttachMenu(showAttachMenu, false)
    locationRequester()
}

private fun sendWithOptions(
    viewModel: GroupDialogViewModel,
    replyToMessage: MutableState<GroupMessage?>,
    showSendMenu: MutableState<Boolean>,
    ttlMs: Long,
    burnOnRead: Boolean,
) {
    // The TTL and burn-on-read options pass straight through. Afterwards the reply is cleared and
    // the send menu is closed.
    viewModel.send(currentReplyTo(replyToMessage), ttlMs, burnOnRead)
    setReplyTo(replyToMessage, null)
    setShowSendMenu(showSendMenu, false)
}

private fun scrollToLightboxImage(
    scope: CoroutineScope,
    lightboxUrl: MutableState<String?>,
    messages: State<List<org.evvato.sync.data.model.GroupMessage>>,
    listState: LazyListState,
    dataUri: String,
) {
    setLightboxUrl(lightboxUrl, null)
    // A message's attachments list wins when it is non-empty; otherwise its single attachment is
    // wrapped. Only Image attachments are compared by dataUri, and the lightbox is closed before
    // scrolling.
    val idx = currentMessages(messages).indexOfFirst { msg ->
        val atts = msg.attachments?.takeIf { it.isNotEmpty() } ?: listOfNotNull(msg.attachment)
        atts.filterIsInstance<Attachment.Image>().any { it.dataUri == dataUri }
    }
    if (idx >= 0) {
        scope.launch { listState.animateScrollToItem(idx) }
    }
}

private fun forwardLightboxImage(
    onForward: () -> Unit,
    messages: State<List<org.evvato.sync.data.model.GroupMessage>>,
    lightboxUrl: MutableState<String?>,
    dataUri: String,
) {
    val msgInLightbox = currentMessages(messages).find { msg ->
        val atts = msg.attachments?.takeIf { it.isNotEmpty() } ?: listOfNotNull(msg.attachment)
        atts.filterIsInstance<Attachment.Image>().any { it.dataUri == dataUri }
    }
    // If no message holds this image, a bare Image is built from the dataUri with a fixed JPEG
    // type and name. It is forwarded with empty text and isRich false.
    val img = msgInLightbox?.let { msg ->
        val atts = msg.attachments?.takeIf { it.isNotEmpty() } ?: listOfNotNull(msg.attachment)
        atts.filterIsInstance<Attachment.Image>().find { it.dataUri == dataUri }
    } ?: Attachment.Image(
        mimeType = "image/jpeg",
        originalName = "image",
        dataUri = dataUri,
    )
    ForwardPayload.set(msgInLightbox?.text ?: "", img, false)
    setLightboxUrl(lightboxUrl, null)
    onForward()
}

private fun saveLightboxImage(
    scope: CoroutineScope,
    context: Context,
    dataUri: String,
) {
    // The download runs on the IO dispatcher, off the caller's thread.
    scope.launch(Dispatchers.IO) { downloadImage(context, dataUri) }
}

private fun deleteLightboxImage(
    viewModel: GroupDialogViewModel,
    messages: State<List<org.evvato.sync.data.model.GroupMessage>>,
    lightboxUrl: MutableState<String?>,
    dataUri: String,
) {
    // Only the single attachment field is matched, and the first hit is deleted locally. The
    // lightbox closes whether or not a message was found.
    currentMessages(messages).find { msg ->
        (msg.attachment as? Attachment.Image)?.dataUri == dataUri
    }?.let { viewModel.deleteMessage(it.id) }
    setLightboxUrl(lightboxUrl, null)
}

private fun deleteLightboxImageForAll(
    viewModel: GroupDialogViewModel,
    messages: State<List<org.evvato.sync.data.model.GroupMessage>>,
    lightboxUrl: MutableState<String?>,
    dataUri: String,
) {
    // Same match as above, but the one id is sent as a one-element set for deletion for everyone.
    currentMessages(messages).find { msg ->
        (msg.attachment as? Attachment.Image)?.dataUri == dataUri
    }?.let { viewModel.deleteMessagesForAll(setOf(it.id)) }
    setLightboxUrl(lightboxUrl, null)
}

private fun burnAfterView(
    viewModel: GroupDialogViewModel,
    burnMsg: GroupMessage,
) {
    viewModel.burnAfterView(burnMsg.id)
}

private fun saveAttachments(
    scope: CoroutineScope,
    context: Context,
    imageOutputDir: File,
    viewModel: GroupDialogViewModel,
    items: List<Attachment>,
) {
    // An empty list returns without launching a coroutine.
    if (items.isEmpty()) return
    scope.launch(Dispatchers.IO) {
        exportItems(items, context, imageOutputDir, viewModel)
    }
}

private fun deleteSelectedMessages(
    viewModel: GroupDialogViewModel,
    selectedIds: MutableState<Set<String>>,
    showDeletePopup: MutableState<Boolean>,
    selectionMode: MutableState<Boolean>,
) {
    // The ids are read before the selection is cleared. Then the popup, selection mode and
    // selected ids are all reset.
    viewModel.deleteMessages(currentSelectedIds(selectedIds))
    setShowDeletePopup(showDeletePopup, false)
    setSelectionMode(selectionMode, false)
    setSelectedIds(selectedIds, emptySet())
}

private fun deleteSelectedForAll(
    viewModel: GroupDialogViewModel,
    selectedIds: MutableState<Set<String>>,
    showDeletePopup: MutableState<Boolean>,
    selectionMode: MutableState<Boolean>,
) {
    // Same order as the local delete, using the delete-for-everyone call.
    viewModel.deleteMessagesForAll(currentSelectedIds(selectedIds))
    setShowDeletePopup(showDeletePopup, false)
    setSelectionMode(selectionMode, false)
    setSelectedIds(selectedIds, emptySet())
}

private fun onCameraCaptured(
    viewModel: GroupDialogViewModel,
    showCamera: MutableState<Boolean>,
    uri: Uri,
) {
    // The camera is closed before the photo becomes the pending attachment.
    setShowCamera(showCamera, false)
    // The name embeds the current time in milliseconds, so captures made at different moments get
    // different names. The MIME type is always JPEG.
    viewModel.setPendingAttachment(
        Attachment.Image(
            mimeType = "image/jpeg",
            originalName = "photo_${System.currentTimeMillis()}.jpg",
            dataUri = uri.toString(),
        )
    )
}
