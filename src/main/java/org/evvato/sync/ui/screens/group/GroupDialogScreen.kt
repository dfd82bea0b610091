/*
 * Provides one-line accessors that read Compose `State` values and read or write
 * `MutableState`/`MutableIntState` holders for the group dialog, so the holders can be passed
 * around as plain parameters. Writing through a setter assigns the holder's value, and Compose
 * observes that to recompose readers. `handleMessageSelection` uses only these accessors to apply
 * a long press. It flags the press and drops any photo selection through a caller-supplied
 * callback. It then either starts multi-selection with one message id or replaces the id set with
 * the result of `toggleSelection`, turning selection mode off when that result is empty. No state
 * lives here; every holder belongs to the caller.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.Group
import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.ui.components.MESSAGE_SOFT_LIMIT
import org.evvato.sync.ui.screens.chat.components.PhotoSelectionState
import org.evvato.sync.ui.components.toggleSelection
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.evvato.sync.ui.components.PhantomComposerController
import org.evvato.sync.ui.components.bubble.MessageGroupInfo
import org.evvato.sync.ui.components.permission.AppPermission
import org.evvato.sync.ui.components.splitMessage
import org.evvato.sync.ui.screens.forward.ForwardPayload
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import org.evvato.sync.R
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.components.SearchButton
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import org.evvato.sync.data.model.MessageStatus
import org.evvato.sync.ui.components.CameraCapture
import org.evvato.sync.ui.components.ChatComposer
import org.evvato.sync.ui.components.ChatRecordingIndicator
import org.evvato.sync.ui.components.ConnectionBanner
import org.evvato.sync.ui.components.EmojiPicker
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.components.ImageViewer
import org.evvato.sync.ui.components.MediaPickerSheet
import org.evvato.sync.ui.components.MessageSeenSheet
import org.evvato.sync.ui.components.PhantomHazeTopBar
import org.evvato.sync.ui.components.PhantomModal
import org.evvato.sync.ui.components.SearchBar
import org.evvato.sync.ui.components.WhoReactedSheet
import org.evvato.sync.ui.components.bubble.computeGrouping
import org.evvato.sync.ui.components.bubble.groupByDate
import org.evvato.sync.ui.navigation.Routes
import org.evvato.sync.ui.screens.chat.components.ChatAttachmentMenuOverlay
import org.evvato.sync.ui.screens.chat.components.ChatSendMenuOverlay
import org.evvato.sync.ui.screens.chat.components.PhotoSelectionHeader
import org.evvato.sync.ui.screens.chat.components.ReplyPreview
import org.evvato.sync.ui.screens.chat.components.SelectionHeader
import org.evvato.sync.ui.screens.common.rememberAttachmentLaunchers
import org.evvato.sync.ui.screens.group.components.GroupChatMessageList
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.util.SystemSettings

// Read and write helpers for the dialog's observed state and its mutable state holders.
private fun readGroup(group: State<Group?>) = group.value
/**
 * Values passed as read-only `State`, such as messages, member count, connectivity flags and the
 * retry time, get only a reader, so code in this file can never change them.
 */
private fun readMessages(messages: State<List<GroupMessage>>) = messages.value
private fun readMemberCount(memberCount: State<Int>) = memberCount.value
private fun readCurrentUserId(currentUserId: State<String?>) = currentUserId.value
private fun readIsConnected(isConnected: State<Boolean>) = isConnected.value
private fun readSessionStolen(sessionStolen: State<Boolean>) = sessionStolen.value
private fun readTunnelDown(tunnelDown: State<Boolean>) = tunnelDown.value
private fun readNoInternet(noInternet: State<Boolean>) = noInternet.value
private fun readExactAlarmMissing(exactAlarmMissing: State<Boolean>) = exactAlarmMissing.value
private fun readNextRetryAtMs(nextRetryAtMs: State<Long?>) = nextRetryAtMs.value
private fun readPendingAttachments(pendingAttachments: State<List<Attachment>>) = pendingAttachments.value
/**
 * Pixel measurements sit in `MutableIntState` and go through `intValue`, which reads and writes a
 * primitive `Int` rather than a boxed value.
 */
private fun readBottomStackHeightPx(bottomStackHeightPx: MutableIntState) = bottomStackHeightPx.intValue
private fun writeBottomStackHeightPx(bottomStackHeightPx: MutableIntState, value: Int) { bottomStackHeightPx.intValue = value }
private fun readPaperclipTopYPx(paperclipTopYPx: MutableIntState) = paperclipTopYPx.intValue
private fun writePaperclipTopYPx(paperclipTopYPx: MutableIntState, value: Int) { paperclipTopYPx.intValue = value }
/**
 * Returns the raw `Float` inside the stored `Dp`, so a header of 56.dp reads as 56f. The matching
 * writer wraps a `Float` back with `.dp`, and the pair round-trips a plain number while the holder
 * keeps a `Dp`.
 */
private fun readTopHeaderHeightDp(topHeaderHeightDp: MutableState<Dp>) = topHeaderHeightDp.value.value
private fun writeTopHeaderHeightDp(topHeaderHeightDp: MutableState<Dp>, value: Float) { topHeaderHeightDp.value = value.dp }
private fun readShowSearch(showSearch: MutableState<Boolean>) = showSearch.value
private fun writeShowSearch(showSearch: MutableState<Boolean>, value: Boolean) { showSearch.value = value }
private fun readSearchQuery(searchQuery: MutableState<String>) = searchQuery.value
private fun writeSearchQuery(searchQuery: MutableState<String>, value: String) { searchQuery.value = value }
private fun readShowAttachMenu(showAttachMenu: MutableState<Boolean>) = showAttachMenu.value
private fun writeShowAttachMenu(showAttachMenu: MutableState<Boolean>, value: Boolean) { showAttachMenu.value = value }
private fun readShowMediaPicker(showMediaPicker: MutableState<Boolean>) = showMediaPicker.value
private fun writeShowMediaPicker(showMediaPicker: MutableState<Boolean>, value: Boolean) { showMediaPicker.value = value }
private fun readShowEmojiPicker(showEmojiPicker: MutableState<Boolean>) = showEmojiPicker.value
private fun writeShowEmojiPicker(showEmojiPicker: MutableState<Boolean>, value: Boolean) { showEmojiPicker.value = value }
/**
 * This is the only accessor marked `internal`, so other files in the module can call it; every
 * other helper here is private to this file.
 */
internal fun readOwnUserId(ownUserId: State<String?>) = ownUserId.value
private fun readSelectionMode(selectionMode: MutableState<Boolean>) = selectionMode.value
private fun writeSelectionMode(selectionMode: MutableState<Boolean>, value: Boolean) { selectionMode.value = value }
private fun readSelectedIds(selectedIds: MutableState<Set<String>>) = selectedIds.value
private fun writeSelectedIds(selectedIds: MutableState<Set<String>>, value: Set<String>) { selectedIds.value = value }
private fun readPhotoSelection(photoSelection: MutableState<PhotoSelectionState?>) = photoSelection.value
private fun writePhotoSelection(photoSelection: MutableState<PhotoSelectionState?>, value: PhotoSelectionState?) { photoSelection.value = value }
private fun readShowDeletePopup(showDeletePopup: MutableState<Boolean>) = showDeletePopup.value
private fun writeShowDeletePopup(showDeletePopup: MutableState<Boolean>, value: Boolean) { showDeletePopup.value = value }
private fun readShowSendMenu(showSendMenu: MutableState<Boolean>) = showSendMenu.value
private fun writeShowSendMenu(showSendMenu: MutableState<Boolean>, value: Boolean) { showSendMenu.value = value }
private fun readShowVoiceSendMenu(showVoiceSendMenu: MutableState<Boolean>) = showVoiceSendMenu.value
private fun writeShowVoiceSendMenu(showVoiceSendMenu: MutableState<Boolean>, value: Boolean) { showVoiceSendMenu.value = value }
private fun readLightboxUrl(lightboxUrl: MutableState<String?>) = lightboxUrl.value
private fun writeLightboxUrl(lightboxUrl: MutableState<String?>, value: String?) { lightboxUrl.value = value }
private fun readEditingMessageId(editingMessageId: MutableState<String?>) = editingMessageId.value
private fun writeEditingMessageId(editingMessageId: MutableState<String?>, value: String?) { editingMessageId.value = value }
private fun readLongPressFired(longPressFired: MutableState<Boolean>) = longPressFired.value
private fun writeLongPressFired(longPressFired: MutableState<Boolean>, value: Boolean) { longPressFired.value = value }
private fun readReplyToMessage(replyToMessage: MutableState<GroupMessage?>) = replyToMessage.value
private fun writeReplyToMessage(replyToMessage: MutableState<GroupMessage?>, value: GroupMessage?) { replyToMessage.value = value }
private fun readShowReadersFor(showReadersFor: MutableState<String?>) = showReadersFor.value
private fun writeShowReadersFor(showReadersFor: MutableState<String?>, value: String?) { showReadersFor.value = value }
private fun readActiveReactionBarId(activeReactionBarId: MutableState<String?>) = activeReactionBarId.value
private fun writeActiveReactionBarId(activeReactionBarId: MutableState<String?>, value: String?) { activeReactionBarId.value = value }
private fun readWhoReactedFor(whoReactedFor: MutableState<Pair<String, String>?>) = whoReactedFor.value
private fun writeWhoReactedFor(whoReactedFor: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { whoReactedFor.value = value }
/**
 * The recording flags, remaining time and amplitude are read-only `State` with no writer, so the
 * recorder's progress is observed here but never driven from this file.
 */
private fun readIsRecording(isRecording: State<Boolean>) = isRecording.value
private fun readRecPaused(recPaused: State<Boolean>) = recPaused.value
private fun readRecTimeRemaining(recTimeRemaining: State<Int>) = recTimeRemaining.value
private fun readRecAmplitude(recAmplitude: State<Float>) = recAmplitude.value
private fun readMicHeld(micHeld: State<Boolean>) = micHeld.value
private fun readRecordingGrace(recordingGrace: State<Boolean>) = recordingGrace.value
private fun readHasInteractedWithRecording(hasInteractedWithRecording: State<Boolean>) = hasInteractedWithRecording.value
private fun readShowCamera(showCamera: MutableState<Boolean>) = showCamera.value
private fun writeShowCamera(showCamera: MutableState<Boolean>, value: Boolean) { showCamera.value = value }
private fun readPermGrantedAt(permGrantedAt: MutableState<Long>) = permGrantedAt.value
private fun writePermGrantedAt(permGrantedAt: MutableState<Long>, value: Long) { permGrantedAt.value = value }

// Long press on a message: leaves photo selection, then starts or toggles multi-selection.
private fun handleMessageSelection(exitPhotoSelection: () -> Unit, longPressFired: MutableState<Boolean>, photoSelection: MutableState<PhotoSelectionState?>, selectionMode: MutableState<Boolean>, selectedIds: MutableState<Set<String>>, m: org.evvato.sync.data.model.GroupMessage) {
    // The flag is set unconditionally, before any branch, so it is true whether this press starts
    // selection, changes it or ends it.
    writeLongPressFired(longPressFired, true)
    // Photo selection and message multi-selection are not kept at the same time: an active photo
    // selection is exited through the callback before message selection is touched.
    if (readPhotoSelection(photoSelection) != null) {
        exitPhotoSelection()
    }
    if (readSelectionMode(selectionMode)) {
        // The next id set comes from `toggleSelection` applied to the current ids and this
        // message's id, and its emptiness is checked before anything is written back.
        val newSet = toggleSelection(readSelectedIds(selectedIds), m.id)
        // An empty result turns selection mode off and stores a fresh empty set, so this path
        // never leaves selection mode on with no ids. For example, if the set is {"a"} and
        // `toggleSelection` returns an empty set for "a", both holders reset.
        if (newSet.isEmpty()) {
            writeSelectionMode(selectionMode, false)
            writeSelectedIds(selectedIds, emptySet())
        } else {
            writeSelectedIds(selectedIds, newSet)
        }
    } else {
        // Outside selection mode, a long press enters it with exactly this message's id, replacing
        // whatever the id set held before.
        writeSelectionMode(selectionMode, true)
        writeSelectedIds(selectedIds, setOf(m.id))
    }
}

/*
 * Private event handlers for a group chat screen. Each one takes the screen's Compose state
 * holders, the view model and navigation callbacks. It reads current values through helpers such
 * as readMessages and readSelectedIds, acts on the view model, then resets the UI flags it
 * owns through setters such as writeSelectionMode. Because the state is shared as MutableState,
 * those writes drive the screen's next recomposition. Handlers capture every value they need
 * before clearing state, since launched coroutines and callbacks run after the reset.
 */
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
    val updated = readPendingAttachments(pendingAttachments).toMutableList().apply {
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
    val msg = readMessages(messages).find { it.id == (readSelectedIds(selectedIds).firstOrNull() ?: "") }
    if (msg != null) {
        // The payload is stored before onForward runs, so the forward destination can read it.
        ForwardPayload.set(msg.text, msg.attachment, msg.isRich)
        writeSelectionMode(selectionMode, false)
        writeSelectedIds(selectedIds, emptySet())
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
    if (readPendingAttachments(pendingAttachments).isNotEmpty() || text.trim().length <= MESSAGE_SOFT_LIMIT) {
        viewModel.send(readReplyToMessage(replyToMessage))
        writeReplyToMessage(replyToMessage, null)
        return
    }
    // The composer is cleared first because the text was already captured above and the chunks are
    // sent from that copy.
    viewModel.clearComposer()
    val parts = splitMessage(text.trim())
    // The reply target is read before it is reset, so the later coroutine still gets it.
    val replyTo = readReplyToMessage(replyToMessage)
    writeReplyToMessage(replyToMessage, null)
    scope.launch { sendReplyChunks(parts, viewModel, replyTo) }
}

private fun startVoiceRecording(
    context: Context,
    viewModel: GroupDialogViewModel,
    audioRequester: () -> Unit,
    permGrantedAt: MutableState<Long>,
) {
    // Ignore presses within a second of the permission being granted.
    if (System.currentTimeMillis() - readPermGrantedAt(permGrantedAt) < 1000L) return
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
    writeShowAttachMenu(showAttachMenu, false)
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
    viewModel.send(readReplyToMessage(replyToMessage), ttlMs, burnOnRead)
    writeReplyToMessage(replyToMessage, null)
    writeShowSendMenu(showSendMenu, false)
}

private fun scrollToLightboxImage(
    scope: CoroutineScope,
    lightboxUrl: MutableState<String?>,
    messages: State<List<org.evvato.sync.data.model.GroupMessage>>,
    listState: LazyListState,
    dataUri: String,
) {
    writeLightboxUrl(lightboxUrl, null)
    // A message's attachments list wins when it is non-empty; otherwise its single attachment is
    // wrapped. Only Image attachments are compared by dataUri, and the lightbox is closed before
    // scrolling.
    val idx = readMessages(messages).indexOfFirst { msg ->
        val atts = msg.attachments?.takeIf { it.isNotEmpty() } ?: listOfNotNull(msg.attachment)
        atts.filterIsInstance<Attachment.Image>().any { it.dataUri == dataUri }
    }
    if (idx >= 0) {
        scope.launch { listState.animateScrollToItem(idx) }
    }
}

/** The message whose attachments (or single attachment) hold the image [dataUri]. */
private fun findImageMessage(
    messages: State<List<org.evvato.sync.data.model.GroupMessage>>,
    dataUri: String,
) = readMessages(messages).find { msg ->
    val atts = msg.attachments?.takeIf { it.isNotEmpty() } ?: listOfNotNull(msg.attachment)
    atts.filterIsInstance<Attachment.Image>().any { it.dataUri == dataUri }
}

private fun forwardLightboxImage(
    onForward: () -> Unit,
    messages: State<List<org.evvato.sync.data.model.GroupMessage>>,
    lightboxUrl: MutableState<String?>,
    dataUri: String,
) {
    val msgInLightbox = findImageMessage(messages, dataUri)
    // If no message holds this image, a bare Image is built from the dataUri with a fixed JPEG
    // type and name. It is forwarded with empty text and isRich false.
    val img = msgInLightbox?.let { msg ->
        val atts = msg.attachments?.takeIf { it.isNotEmpty() } ?: listOfNotNull(msg.attachment)
        atts.filterIsInstance<Attachment.Image>().find { it.dataUri == dataUri }
    } ?: Attachment.Image(
        mime = "image/jpeg",
        name = "image",
        dataUri = dataUri,
    )
    ForwardPayload.set(msgInLightbox?.text ?: "", img, false)
    writeLightboxUrl(lightboxUrl, null)
    onForward()
}

private fun saveLightboxImage(
    scope: CoroutineScope,
    context: Context,
    dataUri: String,
) {
    // The download runs on the IO dispatcher, off the caller's thread.
    scope.launch(Dispatchers.IO) { saveImageToGallery(context, dataUri) }
}

private fun deleteLightboxImage(
    viewModel: GroupDialogViewModel,
    messages: State<List<org.evvato.sync.data.model.GroupMessage>>,
    lightboxUrl: MutableState<String?>,
    dataUri: String,
) {
    // The image is looked up in each message's attachments and removed from that message alone; a
    // message left with none is deleted. The lightbox closes whether or not a message was found.
    findImageMessage(messages, dataUri)?.let { viewModel.deleteAttachmentFromMessage(it.id, dataUri) }
    writeLightboxUrl(lightboxUrl, null)
}

private fun deleteLightboxImageForAll(
    viewModel: GroupDialogViewModel,
    messages: State<List<org.evvato.sync.data.model.GroupMessage>>,
    lightboxUrl: MutableState<String?>,
    dataUri: String,
) {
    // The message holding the image is sent as a one-element set for deletion for everyone.
    findImageMessage(messages, dataUri)?.let { viewModel.deleteMessagesForAll(setOf(it.id)) }
    writeLightboxUrl(lightboxUrl, null)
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
    items: List<org.evvato.sync.ui.components.MediaItem>,
) {
    // An empty list returns without launching a coroutine.
    if (items.isEmpty()) return
    scope.launch(Dispatchers.IO) {
        copyPendingAttachments(items, context, imageOutputDir, viewModel)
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
    viewModel.deleteMessages(readSelectedIds(selectedIds))
    writeShowDeletePopup(showDeletePopup, false)
    writeSelectionMode(selectionMode, false)
    writeSelectedIds(selectedIds, emptySet())
}

private fun deleteSelectedForAll(
    viewModel: GroupDialogViewModel,
    selectedIds: MutableState<Set<String>>,
    showDeletePopup: MutableState<Boolean>,
    selectionMode: MutableState<Boolean>,
) {
    // Same order as the local delete, using the delete-for-everyone call.
    viewModel.deleteMessagesForAll(readSelectedIds(selectedIds))
    writeShowDeletePopup(showDeletePopup, false)
    writeSelectionMode(selectionMode, false)
    writeSelectedIds(selectedIds, emptySet())
}

private fun onCameraCaptured(
    viewModel: GroupDialogViewModel,
    showCamera: MutableState<Boolean>,
    uri: Uri,
) {
    // The camera is closed before the photo becomes the pending attachment.
    writeShowCamera(showCamera, false)
    // The name embeds the current time in milliseconds, so captures made at different moments get
    // different names. The MIME type is always JPEG.
    viewModel.setPendingAttachment(
        Attachment.Image(
            mime = "image/jpeg",
            name = "photo_${System.currentTimeMillis()}.jpg",
            dataUri = uri.toString(),
        )
    )
}

/*
 * Lays out a top bar for a group dialog as one fixed-height row: back icon, group avatar, a title
 * column and a search button, left to right. It holds no state, and every tap goes to a callback
 * from the caller. The avatar and the title column both send taps to onInfo.
 */
// Header of the group dialog, with its back, info and search actions,
// the group avatar and the title and member count.
@Composable
private fun GroupDialogHeader(
    name: String,
    avatarUri: String,
    memberCount: Int,
    isProtected: Boolean = true,
    onBack: () -> Unit,
    onInfo: () -> Unit,
    onSearch: () -> Unit,
) {
    // Read once so every child below uses the same scheme's colors.
    val cs = MaterialTheme.colorScheme

    // Vertical padding is zero, so the 72dp height is all content room, and the 60dp avatar fits
    // with space to spare.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .padding(horizontal = 12.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The click modifier comes before padding, so the tap area is the 22dp glyph plus 4dp on
        // each side, 30dp in all.
        Icon(
            imageVector = PhantomIcons.arrowLeft,
            contentDescription = stringResource(R.string.cd_back),
            modifier = Modifier
                .hapticClickable(onClick = onBack)
                .padding(4.dp)
                .size(22.dp),
            tint = cs.onSurface,
        )

        Spacer(Modifier.width(Spacing.gap8))

        // isProtected only controls the avatar's shield badge. It defaults to true when the caller
        // leaves it out.
        Avatar(
            name = name,
            size = 60.dp,
            photoUrl = avatarUri,
            shielded = isProtected,
            modifier = Modifier.hapticClickable(onClick = onInfo),
        )

        Spacer(Modifier.width(Spacing.gap12))

        // weight(1f) gives this column all width the fixed-size siblings leave, which pushes
        // SearchButton to the row's end.
        Column(
            modifier = Modifier
                .weight(1f)
                .hapticClickable(onClick = onInfo),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = name,
                color = cs.onSurface,
                style = PhantomTypography.topBarTitle,
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // memberCount is passed twice: first to pick the plural form, then as the format
                // argument. For example, 1 picks the singular string and 5 picks the plural one.
                Text(
                    text = pluralStringResource(R.plurals.members_count, memberCount, memberCount),
                    color = cs.onSurfaceVariant,
                    style = PhantomTypography.subtitle,
                )
                Icon(
                    imageVector = PhantomIcons.shield,
                    contentDescription = stringResource(R.string.cd_shield),
                    modifier = Modifier.size(12.dp),
                    tint = cs.primary,
                )
            }
        }

        // SearchButton is last in the row, so it sits at the far right after the weighted column.
        SearchButton(
            onClick = onSearch,
            contentDescription = stringResource(R.string.cd_search),
        )
    }
}

// ── Group dialog screen ──────────────────────────────────────

/**
 * The group chat: message list under a haze top bar (group header with member count, or the
 * message / photo selection bar, plus an optional search field), the composer stack at the bottom
 * (pending attachments, reply ribbon, composer or voice recorder, emoji picker) and the overlays
 * (attachment menu, send menu, media picker, camera, lightbox, delete popup, seen-by and
 * who-reacted sheets). Read receipts go out per sender's sequence while the screen is shown.
 */
@Composable
fun GroupDialogScreen(
    navController: NavController,
    viewModel: GroupDialogViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val group = viewModel.group.collectAsState()
    val messages = viewModel.messages.collectAsState()
    val memberCount = viewModel.memberCount.collectAsState()
    val currentUserId = viewModel.currentUserId.collectAsState()
    val isConnected = viewModel.isConnected.collectAsState()
    val sessionStolen = viewModel.sessionStolen.collectAsState()
    val tunnelDown = viewModel.tunnelDown.collectAsState()
    val noInternet = viewModel.noInternet.collectAsState()
    val exactAlarmMissing = viewModel.exactAlarmMissing.collectAsState()
    val nextRetryAtMs = viewModel.nextRetryAtMs.collectAsState()
    val pendingAttachments = viewModel.pendingAttachments.collectAsState()
    val isRecording = viewModel.voiceRecording.isRecording.collectAsState()
    val recPaused = viewModel.voiceRecording.recPaused.collectAsState()
    val recTimeRemaining = viewModel.voiceRecording.recTimeRemaining.collectAsState()
    val recAmplitude = viewModel.voiceRecording.recAmplitude.collectAsState()

    val showSearch = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val showAttachMenu = remember { mutableStateOf(false) }
    val showMediaPicker = remember { mutableStateOf(false) }
    val showEmojiPicker = remember { mutableStateOf(false) }
    val selectionMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(setOf<String>()) }
    val photoSelection = remember { mutableStateOf<PhotoSelectionState?>(null) }
    val showDeletePopup = remember { mutableStateOf(false) }
    val showSendMenu = remember { mutableStateOf(false) }
    val lightboxUrl = remember { mutableStateOf<String?>(null) }
    val longPressFired = remember { mutableStateOf(false) }
    val replyToMessage = remember { mutableStateOf<GroupMessage?>(null) }
    val showReadersFor = remember { mutableStateOf<String?>(null) }
    val activeReactionBarId = remember { mutableStateOf<String?>(null) }
    val whoReactedFor = remember { mutableStateOf<Pair<String, String>?>(null) }
    val showCamera = remember { mutableStateOf(false) }
    val permGrantedAt = remember { mutableStateOf(0L) }
    val topHeaderHeightDp = remember { mutableStateOf(0.dp) }
    val bottomStackHeightPx = remember { mutableIntStateOf(0) }
    val paperclipTopYPx = remember { mutableIntStateOf(0) }

    val hazeState = rememberHazeState()
    val listState = rememberLazyListState()
    val imageOutputDir = remember { File(context.filesDir, "sent_images") }

    // Per-sender group read receipts: the highest incoming sequence is reported once per change.
    LaunchedEffect(viewModel) { groupReadReceipts(viewModel, currentUserId) }

    val g = readGroup(group)
    val myId = readCurrentUserId(currentUserId) ?: ""
    val query = readSearchQuery(searchQuery)
    val msgs = readMessages(messages).let { all ->
        if (readShowSearch(showSearch) && query.isNotBlank()) all.filter { it.text.contains(query, ignoreCase = true) } else all
    }
    // Grouped oldest first (the flags look at neighbours in time), then newest first for the
    // bottom-up list.
    val grouped = remember(msgs, myId) {
        computeGrouping(msgs.sortedWith(GroupMessageTimestampComparator()), myId).asReversed()
    }
    val dateSections = remember(grouped) { groupByDate(grouped) }
    val clearSelection = {
        writeSelectionMode(selectionMode, false)
        writeSelectedIds(selectedIds, emptySet())
    }
    val exitPhotoSelection = { writePhotoSelection(photoSelection, null) }
    val openForward = { navController.navigate(Routes.FORWARD_PICKER) }

    val launchers = rememberAttachmentLaunchers(
        context = context,
        scope = scope,
        onAttachment = { att -> viewModel.setPendingAttachments(readPendingAttachments(pendingAttachments) + att) },
        onCameraGranted = { writeShowCamera(showCamera, true) },
        onPermGranted = { writePermGrantedAt(permGrantedAt, System.currentTimeMillis()) },
    )

    BackHandler(enabled = readPhotoSelection(photoSelection) != null || readSelectionMode(selectionMode)) {
        if (readPhotoSelection(photoSelection) != null) exitPhotoSelection() else clearSelection()
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        Box(Modifier.fillMaxSize().hazeSource(hazeState)) {
            GroupChatMessageList(
                groupedMessages = grouped,
                dateSections = dateSections,
                listState = listState,
                selectionMode = readSelectionMode(selectionMode),
                selectedIds = readSelectedIds(selectedIds),
                activeReactionBarId = readActiveReactionBarId(activeReactionBarId),
                onToggleSelection = { id ->
                    val next = toggleSelection(readSelectedIds(selectedIds), id)
                    writeSelectedIds(selectedIds, next)
                    if (next.isEmpty()) writeSelectionMode(selectionMode, false)
                },
                onStartSelection = { id ->
                    writeSelectionMode(selectionMode, true)
                    writeSelectedIds(selectedIds, setOf(id))
                },
                onBubbleLongPress = { m ->
                    writeActiveReactionBarId(activeReactionBarId, null)
                    handleMessageSelection(exitPhotoSelection, longPressFired, photoSelection, selectionMode, selectedIds, m)
                },
                onToggleReactionBar = { id ->
                    writeActiveReactionBarId(activeReactionBarId, if (readActiveReactionBarId(activeReactionBarId) == id) null else id)
                },
                onReactionClick = { id, emoji ->
                    viewModel.toggleReaction(id, emoji)
                    writeActiveReactionBarId(activeReactionBarId, null)
                },
                onReactionLongClick = { id, emoji -> writeWhoReactedFor(whoReactedFor, id to emoji) },
                onImageClick = { url -> writeLightboxUrl(lightboxUrl, url) },
                onImageLongPress = { messageId, url ->
                    val cur = readPhotoSelection(photoSelection)
                    writePhotoSelection(photoSelection, if (cur?.messageId == messageId) {
                        val urls = if (url in cur.selectedUrls) cur.selectedUrls - url else cur.selectedUrls + url
                        if (urls.isEmpty()) null else cur.copy(selectedUrls = urls)
                    } else PhotoSelectionState(messageId, setOf(url)))
                },
                onReplyClick = { replyId -> scrollToReplyTarget(grouped, scope, listState, replyId) },
                onSwipeReply = { m -> writeReplyToMessage(replyToMessage, m) },
                onBurnAfterListen = { id -> viewModel.burnAfterView(id) },
                onShowReaders = { id -> writeShowReadersFor(showReadersFor, id) },
                scope = scope,
                photoSelection = readPhotoSelection(photoSelection),
                bottomContentPadding = with(density) { readBottomStackHeightPx(bottomStackHeightPx).toDp() },
                topContentPadding = readTopHeaderHeightDp(topHeaderHeightDp).dp,
            )
        }

        PhantomHazeTopBar(
            hazeState = hazeState,
            modifier = Modifier.align(Alignment.TopCenter),
            onHeightChanged = { writeTopHeaderHeightDp(topHeaderHeightDp, it.value) },
        ) {
            val photoSel = readPhotoSelection(photoSelection)
            val selected = readSelectedIds(selectedIds)
            val single = if (selected.size == 1) msgs.firstOrNull { it.id in selected } else null
            when {
                photoSel != null -> {
                    val selMsg = msgs.firstOrNull { it.id == photoSel.messageId }
                    PhotoSelectionHeader(
                        selectedCount = photoSel.selectedUrls.size,
                        onExit = exitPhotoSelection,
                        onReply = { selMsg?.let { writeReplyToMessage(replyToMessage, it) }; exitPhotoSelection() },
                        onForward = {
                            val img = selMsg?.attachments.orEmpty().ifEmpty { listOfNotNull(selMsg?.attachment) }
                                .filterIsInstance<Attachment.Image>().firstOrNull { it.dataUri in photoSel.selectedUrls }
                            if (selMsg != null && img != null) {
                                ForwardPayload.set(selMsg.text, img, selMsg.isRich)
                                exitPhotoSelection()
                                openForward()
                            }
                        },
                        onDelete = { selMsg?.let { deleteSelectedAttachments(photoSel, viewModel, it) }; exitPhotoSelection() },
                        onSave = {
                            scope.launch(Dispatchers.IO) { saveImagesToGallery(photoSel.selectedUrls.toList(), context) }
                            exitPhotoSelection()
                        },
                    )
                }
                readSelectionMode(selectionMode) -> SelectionHeader(
                    selectedCount = selected.size,
                    canEdit = false,
                    canRetry = single != null && single.from == myId && single.status == MessageStatus.FAILED,
                    onClear = clearSelection,
                    onCopy = {
                        clipboard.setText(AnnotatedString(msgs.filter { it.id in selected }.joinToString("\n") { it.text }))
                        clearSelection()
                    },
                    onDelete = { writeShowDeletePopup(showDeletePopup, true) },
                    onForward = { forwardSelectedMessage(openForward, messages, selectedIds, selectionMode) },
                    onEdit = {},
                    onRetry = { single?.let { viewModel.retryMessage(it.id) }; clearSelection() },
                )
                else -> {
                    GroupDialogHeader(
                        name = g?.name ?: "",
                        avatarUri = g?.avatarUri ?: "",
                        memberCount = readMemberCount(memberCount),
                        isProtected = g?.isProtected ?: true,
                        onBack = { navController.popBackStack() },
                        onInfo = { navController.navigate(Routes.groupInfo(viewModel.groupId)) },
                        onSearch = {
                            writeShowSearch(showSearch, !readShowSearch(showSearch))
                            writeSearchQuery(searchQuery, "")
                        },
                    )
                    if (readShowSearch(showSearch)) {
                        SearchBar(
                            query = query,
                            onQueryChange = { writeSearchQuery(searchQuery, it) },
                            placeholder = stringResource(R.string.search_messages_section),
                            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.screenHorizontal, vertical = 4.dp),
                        )
                    }
                    GlowDivider()
                }
            }
            ConnectionBanner(
                isConnected = readIsConnected(isConnected),
                sessionStolen = readSessionStolen(sessionStolen),
                onReclaim = { viewModel.reclaimSession() },
                tunnelDown = readTunnelDown(tunnelDown),
                noInternet = readNoInternet(noInternet),
                exactAlarmMissing = readExactAlarmMissing(exactAlarmMissing),
                onConfigureExactAlarm = { SystemSettings.openExactAlarmSettings(context) },
                nextRetryAtMs = readNextRetryAtMs(nextRetryAtMs),
            )
        }

        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background)
                .navigationBarsPadding()
                .onSizeChanged { writeBottomStackHeightPx(bottomStackHeightPx, it.height) }
                .pointerInput(Unit) { awaitPointerEventScope { trackVoiceRecordingTouches(viewModel) } },
        ) {
            val pending = readPendingAttachments(pendingAttachments)
            if (pending.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A tap removes the pending attachment.
                    pending.forEachIndexed { index, att ->
                        Box(
                            Modifier.size(56.dp).clip(RoundedCornerShape(8.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .hapticClickable { removePendingAttachment(viewModel, pendingAttachments, index) },
                            contentAlignment = Alignment.Center,
                        ) {
                            if (att is Attachment.Image) {
                                AsyncImage(model = att.dataUri, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                            } else {
                                Icon(PhantomIcons.paperclip, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
            if (readIsRecording(isRecording)) {
                ChatRecordingIndicator(
                    timeRemaining = readRecTimeRemaining(recTimeRemaining),
                    amplitude = readRecAmplitude(recAmplitude),
                    isPaused = readRecPaused(recPaused),
                    onSend = {
                        viewModel.stopRecordingAndSend(readReplyToMessage(replyToMessage))
                        writeReplyToMessage(replyToMessage, null)
                    },
                    onSendLongPress = { viewModel.stopRecordingAndStage() },
                    onCancel = { viewModel.voiceRecording.cancelRecording() },
                )
            } else {
                readReplyToMessage(replyToMessage)?.let { reply ->
                    ReplyPreview(
                        replySenderName = reply.fromNickname,
                        replyText = reply.text,
                        onCancel = { writeReplyToMessage(replyToMessage, null) },
                    )
                }
                ChatComposer(
                    controller = viewModel.composerController,
                    onSend = { sendComposerText(viewModel.composerController, viewModel, scope, pendingAttachments, replyToMessage) },
                    onAttach = { writeShowAttachMenu(showAttachMenu, true) },
                    showEmojiPicker = readShowEmojiPicker(showEmojiPicker),
                    onToggleEmoji = { writeShowEmojiPicker(showEmojiPicker, !readShowEmojiPicker(showEmojiPicker)) },
                    onSendLongPress = { writeShowSendMenu(showSendMenu, true) },
                    onMicHold = { startVoiceRecording(context, viewModel, launchers.audioRequester, permGrantedAt) },
                    hasPendingAttachment = pending.isNotEmpty(),
                    onPaperclipPositionY = { writePaperclipTopYPx(paperclipTopYPx, it) },
                )
                if (readShowEmojiPicker(showEmojiPicker)) {
                    EmojiPicker(onSelect = { viewModel.appendComposerText(it) })
                }
            }
        }

        ChatAttachmentMenuOverlay(
            visible = readShowAttachMenu(showAttachMenu),
            hazeState = hazeState,
            onDismiss = { writeShowAttachMenu(showAttachMenu, false) },
            onCamera = { writeShowAttachMenu(showAttachMenu, false); launchers.cameraRequester() },
            onGallery = { writeShowAttachMenu(showAttachMenu, false); writeShowMediaPicker(showMediaPicker, true) },
            onFile = { writeShowAttachMenu(showAttachMenu, false); launchers.fileLauncher.launch("*/*") },
            onLocation = { onLocationClick(launchers.locationRequester, showAttachMenu) },
            composerHeight = with(density) { readBottomStackHeightPx(bottomStackHeightPx).toDp() },
        )
    }

    ChatSendMenuOverlay(
        visible = readShowSendMenu(showSendMenu),
        onSelect = { ttlMs, burnOnRead -> sendWithOptions(viewModel, replyToMessage, showSendMenu, ttlMs, burnOnRead) },
        onDismiss = { writeShowSendMenu(showSendMenu, false) },
    )
    MediaPickerSheet(
        visible = readShowMediaPicker(showMediaPicker),
        onDismiss = { writeShowMediaPicker(showMediaPicker, false) },
        onSend = { items ->
            writeShowMediaPicker(showMediaPicker, false)
            saveAttachments(scope, context, imageOutputDir, viewModel, items)
        },
        onCamera = { writeShowMediaPicker(showMediaPicker, false); launchers.cameraRequester() },
    )
    if (readShowCamera(showCamera)) {
        CameraCapture(
            outputDir = File(context.cacheDir, "camera"),
            filePrefix = "photo_",
            onPhotoCaptured = { uri -> onCameraCaptured(viewModel, showCamera, uri) },
            onDismiss = { writeShowCamera(showCamera, false) },
        )
    }
    readLightboxUrl(lightboxUrl)?.let { url ->
        val owner = msgs.firstOrNull { m ->
            m.attachments.ifEmpty { listOfNotNull(m.attachment) }.filterIsInstance<Attachment.Image>().any { it.dataUri == url }
        }
        ImageViewer(
            imageUrl = url,
            visible = true,
            onDismiss = { writeLightboxUrl(lightboxUrl, null) },
            allImageUrls = msgs.flatMap { m -> m.attachments.ifEmpty { listOfNotNull(m.attachment) } }
                .filterIsInstance<Attachment.Image>().map { it.dataUri },
            onShowInChat = { scrollToLightboxImage(scope, lightboxUrl, mutableStateOf(grouped.map { g -> g.message }), listState, it) },
            onReply = { writeLightboxUrl(lightboxUrl, null); owner?.let { m -> writeReplyToMessage(replyToMessage, m) } },
            onForward = { forwardLightboxImage(openForward, messages, lightboxUrl, it) },
            onDownload = { saveLightboxImage(scope, context, it) },
            onDelete = { deleteLightboxImage(viewModel, messages, lightboxUrl, it) },
            onDeleteForAll = if (owner?.from == myId) { u -> deleteLightboxImageForAll(viewModel, messages, lightboxUrl, u) } else null,
            onBurnAfterView = if (owner != null && owner.burnOnRead && owner.from != myId) {
                { burnAfterView(viewModel, owner) }
            } else null,
        )
    }
    if (readShowDeletePopup(showDeletePopup)) {
        val ids = readSelectedIds(selectedIds)
        val cs = MaterialTheme.colorScheme
        PhantomModal(onDismissRequest = { writeShowDeletePopup(showDeletePopup, false) }) {
            Text(pluralStringResource(R.plurals.selected_messages, ids.size, ids.size), style = PhantomTypography.topBarTitle, color = cs.onSurface)
            Text(stringResource(R.string.delete_confirm_body), style = PhantomTypography.bodyText, color = cs.onSurfaceVariant, modifier = Modifier.padding(top = Spacing.gap8))
            Text(
                stringResource(R.string.delete_for_me), style = PhantomTypography.actionButton, color = PhantomTheme.colors.red,
                modifier = Modifier.fillMaxWidth().padding(top = Spacing.gap16).hapticClickable { deleteSelectedMessages(viewModel, selectedIds, showDeletePopup, selectionMode) },
            )
            // Deleting for everyone is offered only when every selected message is one's own.
            if (msgs.filter { it.id in ids }.all { it.from == myId }) {
                Text(
                    stringResource(R.string.delete_for_all), style = PhantomTypography.actionButton, color = PhantomTheme.colors.red,
                    modifier = Modifier.fillMaxWidth().padding(top = Spacing.gap12).hapticClickable { deleteSelectedForAll(viewModel, selectedIds, showDeletePopup, selectionMode) },
                )
            }
            Text(
                stringResource(R.string.cancel), style = PhantomTypography.actionButton, color = cs.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth().padding(top = Spacing.gap12).hapticClickable { writeShowDeletePopup(showDeletePopup, false) },
            )
        }
    }
    readShowReadersFor(showReadersFor)?.let { messageId ->
        MessageSeenSheet(messageId = messageId, totalMembers = readMemberCount(memberCount), onDismiss = { writeShowReadersFor(showReadersFor, null) })
    }
    readWhoReactedFor(whoReactedFor)?.let { (messageId, emoji) ->
        val userIds = msgs.firstOrNull { it.id == messageId }?.reactions?.get(emoji).orEmpty()
        WhoReactedSheet(emoji = emoji, userIds = userIds, onDismiss = { writeWhoReactedFor(whoReactedFor, null) })
    }
}
