/*
 * Builds the one-to-one chat screen as a single composable that collects the DialogViewModel flows
 * into Compose state and keeps every local UI flag (menus, selection modes, editor, popups) in
 * remembered MutableState holders. Small read and write helpers wrap those holders. The event
 * lambdas handed to the message list, top bar, bottom bar and overlays either change the holders
 * or call view-model methods. Measured sizes flow back through onSizeChanged into the list's top
 * and bottom padding and into where the attachment menu is placed. Image editing runs in a fixed
 * order: a pending image's URI is set, decoded on the IO dispatcher into a bitmap that opens the
 * cropper, and the cropper's result clears both holders and launches the save through
 * editedImageAttach.
 */
package org.evvato.sync.ui.screens.chat

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.evvato.sync.R
import org.evvato.sync.call.CallManager
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.model.MessageStatus
import org.evvato.sync.ui.components.AdjustValues
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.components.CallButton
import org.evvato.sync.ui.components.ConnectionBanner
import org.evvato.sync.ui.components.EditorMode
import org.evvato.sync.ui.components.EmojiPicker
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.components.MESSAGE_SOFT_LIMIT
import org.evvato.sync.ui.components.PhantomCropperDialog
import org.evvato.sync.ui.components.PhantomHazeTopBar
import org.evvato.sync.ui.components.PhantomModal
import org.evvato.sync.ui.components.WhoReactedSheet
import org.evvato.sync.ui.components.computeMessageGrouping
import org.evvato.sync.ui.components.copyAndFixOrientation
import org.evvato.sync.ui.components.groupMessagesByDate
import org.evvato.sync.ui.components.permission.AppPermission
import org.evvato.sync.ui.components.splitMessage
import org.evvato.sync.ui.navigation.Routes
import org.evvato.sync.ui.screens.chat.components.ChatAttachmentMenuOverlay
import org.evvato.sync.ui.screens.chat.components.ChatBottomBar
import org.evvato.sync.ui.screens.chat.components.ChatCameraOverlay
import org.evvato.sync.ui.screens.chat.components.ChatImageLightbox
import org.evvato.sync.ui.screens.chat.components.ChatMediaPickerHost
import org.evvato.sync.ui.screens.chat.components.ChatMessageList
import org.evvato.sync.ui.screens.chat.components.ChatSendMenuOverlay
import org.evvato.sync.ui.screens.chat.components.CompromisedBanner
import org.evvato.sync.ui.screens.chat.components.CompromisedComposer
import org.evvato.sync.ui.screens.chat.components.DeletedComposer
import org.evvato.sync.ui.screens.chat.components.DeletedContactBanner
import org.evvato.sync.ui.screens.chat.components.PhotoSelectionHeader
import org.evvato.sync.ui.screens.chat.components.PhotoSelectionState
import org.evvato.sync.ui.screens.chat.components.replyPreviewText
import org.evvato.sync.ui.screens.chat.components.saveImageToGallery
import org.evvato.sync.ui.screens.common.rememberAttachmentLaunchers
import org.evvato.sync.ui.screens.forward.ForwardPayload
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.util.PresenceFormatter
import org.evvato.sync.util.SystemSettings

// Accessors that read and write the state values the chat dialog screen keeps, plus the
// callback that handles a result from the image editor.

private suspend fun saveEditedBitmap(
    bitmap: Bitmap,
    context: Context,
    vm: DialogViewModel,
    originalUri: String,
    pendingAdjustState: MutableState<AdjustValues?>
) = editedImageAttach(bitmap, context, vm, originalUri, pendingAdjustState)

/**
 * Each reader returns the holder's current value; when it is called during composition, the read
 * subscribes the caller, so a new value from the view model recomposes that part of the screen.
 */
internal fun readContact(contact: State<Contact?>): Contact? {
    return contact.value
}

internal fun readMessages(messages: State<List<Message>>): List<Message> {
    return messages.value
}

private fun readCurrentUserId(currentUserId: State<String>): String {
    return currentUserId.value
}

private fun readOwnNickname(ownNickname: State<String>): String {
    return ownNickname.value
}

internal fun readIsConnected(isConnected: State<Boolean>): Boolean {
    return isConnected.value
}

internal fun readSessionStolen(sessionStolen: State<Boolean>): Boolean {
    return sessionStolen.value
}

internal fun readTunnelDown(tunnelDown: State<Boolean>): Boolean {
    return tunnelDown.value
}

internal fun readNoInternet(noInternet: State<Boolean>): Boolean {
    return noInternet.value
}

internal fun readExactAlarmMissing(exactAlarmMissing: State<Boolean>): Boolean {
    return exactAlarmMissing.value
}

/**
 * Null when the holder has no retry time; the value goes straight to ConnectionBanner unchanged.
 */
internal fun readNextRetryAtMs(nextRetryAtMs: State<Long?>): Long? {
    return nextRetryAtMs.value
}

private fun readPendingAttachments(pendingAttachments: State<List<Attachment>>): List<Attachment> {
    return pendingAttachments.value
}

internal fun readPeerTyping(peerTyping: State<Boolean>): Boolean {
    return peerTyping.value
}

private fun readIsRecording(isRecording: State<Boolean>): Boolean {
    return isRecording.value
}

private fun readRecPaused(recPaused: State<Boolean>): Boolean {
    return recPaused.value
}

private fun readRecTimeRemaining(recTimeRemaining: State<Int>): Int {
    return recTimeRemaining.value
}

private fun readRecAmplitude(recAmplitude: State<Float>): Float {
    return recAmplitude.value
}

internal fun readShowSearch(showSearch: MutableState<Boolean>): Boolean {
    return showSearch.value
}

/**
 * The writers assign the value directly, and Compose schedules recomposition of whatever read the
 * holder, so callers never trigger a redraw themselves.
 */
internal fun writeShowSearch(showSearch: MutableState<Boolean>, value: Boolean) {
    showSearch.value = value
}

internal fun readSearchQuery(searchQuery: MutableState<String>): String {
    return searchQuery.value
}

internal fun writeSearchQuery(searchQuery: MutableState<String>, value: String) {
    searchQuery.value = value
}

private fun readShowAttachMenu(showAttachMenu: MutableState<Boolean>): Boolean {
    return showAttachMenu.value
}

private fun writeShowAttachMenu(showAttachMenu: MutableState<Boolean>, value: Boolean) {
    showAttachMenu.value = value
}

private fun readShowEmojiPicker(showEmojiPicker: MutableState<Boolean>): Boolean {
    return showEmojiPicker.value
}

private fun writeShowEmojiPicker(showEmojiPicker: MutableState<Boolean>, value: Boolean) {
    showEmojiPicker.value = value
}

private fun readShowCallbackDialog(showCallbackDialog: MutableState<Boolean>): Boolean {
    return showCallbackDialog.value
}

private fun writeShowCallbackDialog(showCallbackDialog: MutableState<Boolean>, value: Boolean) {
    showCallbackDialog.value = value
}

private fun readSelectionMode(selectionMode: MutableState<Boolean>): Boolean {
    return selectionMode.value
}

private fun writeSelectionMode(selectionMode: MutableState<Boolean>, value: Boolean) {
    selectionMode.value = value
}

/**
 * The set holds message ids; DialogScreen always replaces it with a new set rather than mutating
 * it, so the assignment is what notifies readers.
 */
internal fun readSelectedIds(selectedIds: MutableState<Set<String>>): Set<String> {
    return selectedIds.value
}

private fun writeSelectedIds(selectedIds: MutableState<Set<String>>, value: Set<String>) {
    selectedIds.value = value
}

private fun readPhotoSelection(photoSelection: MutableState<PhotoSelectionState>): PhotoSelectionState {
    return photoSelection.value
}

private fun writePhotoSelection(photoSelection: MutableState<PhotoSelectionState>, state: PhotoSelectionState) {
    photoSelection.value = state
}

private fun readShowDeletePopup(showDeletePopup: MutableState<Boolean>): Boolean {
    return showDeletePopup.value
}

internal fun writeShowDeletePopup(showDeletePopup: MutableState<Boolean>, value: Boolean) {
    showDeletePopup.value = value
}

private fun readLightboxUrl(lightboxUrl: MutableState<String?>): String? {
    return lightboxUrl.value
}

private fun writeLightboxUrl(lightboxUrl: MutableState<String?>, value: String?) {
    lightboxUrl.value = value
}

private fun readShowSendMenu(showSendMenu: MutableState<Boolean>): Boolean {
    return showSendMenu.value
}

private fun writeShowSendMenu(showSendMenu: MutableState<Boolean>, value: Boolean) {
    showSendMenu.value = value
}

private fun readShowMediaPicker(showMediaPicker: MutableState<Boolean>): Boolean {
    return showMediaPicker.value
}

private fun writeShowMediaPicker(showMediaPicker: MutableState<Boolean>, value: Boolean) {
    showMediaPicker.value = value
}

private fun readShowVoiceSendMenu(showVoiceSendMenu: MutableState<Boolean>): Boolean {
    return showVoiceSendMenu.value
}

private fun writeShowVoiceSendMenu(showVoiceSendMenu: MutableState<Boolean>, value: Boolean) {
    showVoiceSendMenu.value = value
}

/**
 * Holds the wall-clock millisecond stamp of the last reported permission grant; it starts at 0, so
 * the one-second mic guard in DialogScreen passes from the first press.
 */
private fun readPermGrantedAt(permGrantedAt: MutableState<Long>): Long {
    return permGrantedAt.value
}

private fun writePermGrantedAt(permGrantedAt: MutableState<Long>, value: Long) {
    permGrantedAt.value = value
}

private fun readEditingMessageId(editingMessageId: MutableState<String?>): String? {
    return editingMessageId.value
}

internal fun writeEditingMessageId(editingMessageId: MutableState<String?>, value: String?) {
    editingMessageId.value = value
}

private fun readReplyToMessage(replyToMessage: MutableState<Message?>): Message? {
    return replyToMessage.value
}

internal fun writeReplyToMessage(replyToMessage: MutableState<Message?>, message: Message?) {
    replyToMessage.value = message
}

private fun readActiveReactionBarId(activeReactionBarId: MutableState<String?>): String? {
    return activeReactionBarId.value
}

private fun writeActiveReactionBarId(activeReactionBarId: MutableState<String?>, value: String?) {
    activeReactionBarId.value = value
}

private fun readShowCamera(showCamera: MutableState<Boolean>): Boolean {
    return showCamera.value
}

private fun writeShowCamera(showCamera: MutableState<Boolean>, value: Boolean) {
    showCamera.value = value
}

private fun readSnackbarMessage(snackbarMessage: MutableState<String?>): String? {
    return snackbarMessage.value
}

private fun writeSnackbarMessage(snackbarMessage: MutableState<String?>, value: String?) {
    snackbarMessage.value = value
}

internal fun readShowCallMenu(showCallMenu: MutableState<Boolean>): Boolean {
    return showCallMenu.value
}

internal fun writeShowCallMenu(showCallMenu: MutableState<Boolean>, value: Boolean) {
    showCallMenu.value = value
}

private fun readWhoReactedFor(whoReactedFor: MutableState<Pair<String, String>?>): Pair<String, String>? {
    return whoReactedFor.value
}

private fun writeWhoReactedFor(whoReactedFor: MutableState<Pair<String, String>?>, pair: Pair<String, String>?) {
    whoReactedFor.value = pair
}

/**
 * A non-null value is the content URI of a pending image chosen for editing; DialogScreen watches
 * it to start decoding.
 */
private fun readEditingUri(editingUri: MutableState<String?>): String? {
    return editingUri.value
}

private fun writeEditingUri(editingUri: MutableState<String?>, value: String?) {
    editingUri.value = value
}

private fun readPendingAdjust(pendingAdjust: MutableState<AdjustValues?>): AdjustValues? {
    return pendingAdjust.value
}

internal fun writePendingAdjust(pendingAdjust: MutableState<AdjustValues?>, values: AdjustValues?) {
    pendingAdjust.value = values
}

/**
 * The cropper dialog is composed exactly while this bitmap is non-null, so writing null here
 * closes the editor.
 */
private fun readSourceBitmapForAdjust(sourceBitmapForAdjust: MutableState<Bitmap?>): Bitmap? {
    return sourceBitmapForAdjust.value
}

private fun writeSourceBitmapForAdjust(sourceBitmapForAdjust: MutableState<Bitmap?>, bitmap: Bitmap?) {
    sourceBitmapForAdjust.value = bitmap
}

/**
 * Handles the cropper's result. Both editor holders are cleared before anything is saved, so the
 * dialog disappears at once whatever the result. The save runs in the given scope, so it outlives
 * this callback but is bound to the screen's coroutine scope.
 */
private fun onEditorResult(
    scope: CoroutineScope,
    editingUri: MutableState<String?>,
    sourceBitmapForAdjust: MutableState<Bitmap?>,
    context: Context,
    viewModel: DialogViewModel,
    pendingAdjust: MutableState<AdjustValues?>,
    baked: Bitmap?
) {
    // Captured first because the next line clears the holder, and the save needs the URI the edit
    // started from.
    val originalUri = editingUri.value
    editingUri.value = null
    // Dropping the source bitmap removes PhantomCropperDialog on the next recomposition.
    sourceBitmapForAdjust.value = null
    // A null result, or a URI that was already cleared, only closes the editor and launches no
    // save.
    if (baked != null && originalUri != null) {
        scope.launch {
            saveEditedBitmap(baked, context, viewModel, originalUri, pendingAdjust)
        }
    }
}

/**
 * Pixel height of the bottom composer stack as last measured; it is 0 until the first layout pass
 * reports a size.
 */
private fun readBottomStackHeightPx(bottomStackHeightPx: MutableIntState): Int {
    return bottomStackHeightPx.intValue
}

private fun writeBottomStackHeightPx(bottomStackHeightPx: MutableIntState, i: Int) {
    bottomStackHeightPx.intValue = i
}

/**
 * Window Y in pixels of the paperclip's top edge as reported by ChatBottomBar; 0 means no position
 * has been reported yet.
 */
private fun readPaperclipTopYPx(paperclipTopYPx: MutableIntState): Int {
    return paperclipTopYPx.intValue
}

private fun writePaperclipTopYPx(paperclipTopYPx: MutableIntState, i: Int) {
    paperclipTopYPx.intValue = i
}

/**
 * Returns the bare float inside the Dp, so 56.dp reads as 56f; writeTopHeaderHeightDp wraps the
 * float back into a Dp.
 */
private fun readTopHeaderHeightDp(topHeaderHeightDp: MutableState<Dp>): Float {
    return topHeaderHeightDp.value.value
}

private fun writeTopHeaderHeightDp(topHeaderHeightDp: MutableState<Dp>, f: Float) {
    topHeaderHeightDp.value = Dp(f)
}

// ── Dialog screen ────────────────────────────────────────────

/**
 * The 1:1 chat: message list under a haze top bar (contact header, or the message / photo
 * selection bar), the composer stack at the bottom (formatting toolbar, pending attachments,
 * reply / edit ribbon, composer or voice recorder, emoji picker), and the overlays (attachment
 * menu, send menu, media picker, camera, lightbox, image editor, delete and callback popups,
 * who-reacted sheet). A compromised or deleted contact replaces the composer with its banner.
 */
@Composable
fun DialogScreen(
    navController: NavController,
    callManager: CallManager? = null,
    viewModel: DialogViewModel = hiltViewModel(),
) {
    // Context is used for permission checks, decoding, gallery saves and system settings; density
    // converts measured pixels to dp.
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Each view-model flow becomes a Compose State here, and later reads go through the read
    // helpers so that changes recompose the screen.
    val contact = viewModel.contact.collectAsState()
    val messages = viewModel.messages.collectAsState()
    val currentUserId = viewModel.currentUserId.collectAsState()
    val ownNickname = viewModel.ownNickname.collectAsState()
    val isConnected = viewModel.isConnected.collectAsState()
    val sessionStolen = viewModel.sessionStolen.collectAsState()
    val tunnelDown = viewModel.tunnelDown.collectAsState()
    val noInternet = viewModel.noInternet.collectAsState()
    val exactAlarmMissing = viewModel.exactAlarmMissing.collectAsState()
    val nextRetryAtMs = viewModel.nextRetryAtMs.collectAsState()
    val pendingAttachments = viewModel.pendingAttachments.collectAsState()
    val peerTyping = viewModel.peerTyping.collectAsState()
    // The recording flows live on the view model's voiceRecording object rather than on the view
    // model itself.
    val isRecording = viewModel.voiceRecording.isRecording.collectAsState()
    val recPaused = viewModel.voiceRecording.recPaused.collectAsState()
    val recTimeRemaining = viewModel.voiceRecording.recTimeRemaining.collectAsState()
    val recAmplitude = viewModel.voiceRecording.recAmplitude.collectAsState()

    // Plain remember keeps these holders across recomposition only; they start from their initial
    // values again whenever the composable leaves and re-enters composition.
    val showAttachMenu = remember { mutableStateOf(false) }
    val showEmojiPicker = remember { mutableStateOf(false) }
    val showCallbackDialog = remember { mutableStateOf(false) }
    val selectionMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(setOf<String>()) }
    // Null means photo-selection mode is off; a value names the album message and the image URLs
    // picked in it.
    val photoSelection = remember { mutableStateOf<PhotoSelectionState?>(null) }
    val showDeletePopup = remember { mutableStateOf(false) }
    val lightboxUrl = remember { mutableStateOf<String?>(null) }
    val showSendMenu = remember { mutableStateOf(false) }
    val showMediaPicker = remember { mutableStateOf(false) }
    val permGrantedAt = remember { mutableStateOf(0L) }
    val editingMessageId = remember { mutableStateOf<String?>(null) }
    val replyToMessage = remember { mutableStateOf<Message?>(null) }
    val activeReactionBarId = remember { mutableStateOf<String?>(null) }
    val showCamera = remember { mutableStateOf(false) }
    val showCallMenu = remember { mutableStateOf(false) }
    // Message id paired with the emoji whose reactors the sheet lists; null hides the sheet.
    val whoReactedFor = remember { mutableStateOf<Pair<String, String>?>(null) }
    val editingUri = remember { mutableStateOf<String?>(null) }
    val pendingAdjust = remember { mutableStateOf<AdjustValues?>(null) }
    val sourceBitmapForAdjust = remember { mutableStateOf<Bitmap?>(null) }
    // The next four sizes are measured values that start at zero and are filled in by layout
    // callbacks after the first frame.
    val topHeaderHeightDp = remember { mutableStateOf(0.dp) }
    val bottomStackHeightPx = remember { mutableIntStateOf(0) }
    val paperclipTopYPx = remember { mutableIntStateOf(0) }
    // Full root height in pixels, needed to turn the paperclip's top Y into a distance from the
    // bottom of the screen.
    val rootHeightPx = remember { mutableIntStateOf(0) }

    val hazeState = rememberHazeState()
    val listState = rememberLazyListState()
    // Only builds the path under the app's private files directory; nothing here creates the
    // directory. Camera captures and media-picker output are written there.
    val imageOutputDir = remember { File(context.filesDir, "sent_images") }

    // Read receipts: the peer is told the highest sequence seen from it, once per new value.
    LaunchedEffect(viewModel) { NotifyReadLoop(viewModel).run() }

    // Null until the contact flow delivers a value; everything below treats a null peer as a
    // contact with no flags set.
    val peer = readContact(contact)
    // The display name prefers the alias, then the nickname, and falls back to the raw contactId
    // when no contact is loaded.
    val peerName = peer?.let { it.alias ?: it.nickname } ?: viewModel.contactId
    val myId = readCurrentUserId(currentUserId)
    val msgs = readMessages(messages)
    // Grouped oldest first (the flags look at neighbours in time), then turned newest first for
    // the bottom-up list.
    val grouped = remember(msgs, myId) { computeMessageGrouping(msgs, myId).asReversed() }
    // Date sections are rebuilt only when the grouped list instance changes, which in turn happens
    // only when the messages or the user id change.
    val dateSections = remember(grouped) { groupMessagesByDate(grouped) }
    // Leaving message selection needs both the flag and the id set reset; otherwise the next
    // selection would start with stale ids.
    val clearSelection = {
        writeSelectionMode(selectionMode, false)
        writeSelectedIds(selectedIds, emptySet())
    }
    val exitPhotoSelection = { photoSelection.value = null }
    val openForward = { navController.navigate(Routes.FORWARD_PICKER) }
    // Appends to the list read at call time and hands the whole new list to the view model, e.g.
    // two staged files plus a photo become a three-item list.
    val addPending = { att: Attachment ->
        viewModel.setPendingAttachments(readPendingAttachments(pendingAttachments) + att)
    }

    // Attachment results from the launchers are staged through addPending; a camera grant opens
    // the in-app camera overlay, and other grants stamp the current time into permGrantedAt.
    val launchers = rememberAttachmentLaunchers(
        context = context,
        scope = scope,
        onAttachment = addPending,
        onCameraGranted = { writeShowCamera(showCamera, true) },
        onPermGranted = { writePermGrantedAt(permGrantedAt, System.currentTimeMillis()) },
    )

    // Back is intercepted only while a selection is active. Photo selection is checked first, so
    // one press leaves photo selection and a second press is needed to leave message selection.
    BackHandler(enabled = photoSelection.value != null || readSelectionMode(selectionMode)) {
        if (photoSelection.value != null) exitPhotoSelection() else clearSelection()
    }

    // Opening a pending image for editing decodes it first; the editor shows once the bitmap is in.
    val uriToEdit = readEditingUri(editingUri)
    // Keyed on the URI, so choosing another image cancels a decode still running and starts a new
    // one; setting the key to null starts no work.
    LaunchedEffect(uriToEdit) {
        if (uriToEdit != null) {
            // Decoding runs on the IO dispatcher, and runCatching turns any failure into null.
            val bmp = withContext(Dispatchers.IO) { runCatching { DecodeBitmapTask(context, Uri.parse(uriToEdit)).run() }.getOrNull() }
            // A failed decode clears the URI, so the editor never opens and the same image can be
            // chosen again.
            if (bmp != null) writeSourceBitmapForAdjust(sourceBitmapForAdjust, bmp) else writeEditingUri(editingUri, null)
        }
    }

    // Send either finishes an edit or sends new content; an active edit takes priority, so the
    // reply ribbon is left untouched while editing.
    val onSend: () -> Unit = {
        val editing = readEditingMessageId(editingMessageId)
        if (editing != null) {
            // Consuming the text also empties the composer; only the first element of the returned
            // pair is used for the edit.
            val (text, _) = viewModel.composerController.consumeText()
            viewModel.editMessage(editing, text)
            writeEditingMessageId(editingMessageId, null)
        } else {
            // Read without consuming so that the length check below can decide between a normal
            // send and a split send.
            val text = viewModel.composerController.textPlain()
            val reply = readReplyToMessage(replyToMessage)
            // The reply is cleared before sending, so the ribbon closes whichever branch is taken.
            writeReplyToMessage(replyToMessage, null)
            // Long texts without attachments go out as several messages; only the first carries
            // the reply.
            if (readPendingAttachments(pendingAttachments).isNotEmpty() || text.trim().length <= MESSAGE_SOFT_LIMIT) {
                // The normal path: the view model sends the composer content, with the reply, as
                // one message.
                viewModel.send(reply)
            } else {
                // The composer is cleared up front because the chunks are sent through
                // sendTextOnly, which is given the pieces directly.
                viewModel.clearComposer()
                val parts = splitMessage(text.trim())
                // The pieces go out one after another, in split order, in the screen's coroutine
                // scope.
                scope.launch {
                    if (reply != null) sendReplyChunks(parts, viewModel, reply)
                    else parts.forEach { viewModel.sendTextOnly(it) }
                }
            }
        }
    }

    // The root box records its full height for the attachment menu's placement, and the overlays
    // inside it align against it.
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .onSizeChanged { rootHeightPx.intValue = it.height },
    ) {
        // The list is the haze source, so the top bar and the attachment menu, which receive the
        // same hazeState, blur the messages behind them.
        Box(Modifier.fillMaxSize().hazeSource(hazeState)) {
            // The list gets the newest-first groups and the current selection state; every
            // interaction comes back through the lambdas below, which only change the holders or
            // call the view model.
            ChatMessageList(
                groupedMessages = grouped,
                dateSections = dateSections,
                listState = listState,
                selectionMode = readSelectionMode(selectionMode),
                selectedIds = readSelectedIds(selectedIds),
                activeReactionBarId = readActiveReactionBarId(activeReactionBarId),
                onToggleSelection = { id ->
                    val next = readSelectedIds(selectedIds).let { if (id in it) it - id else it + id }
                    writeSelectedIds(selectedIds, next)
                    if (next.isEmpty()) writeSelectionMode(selectionMode, false)
                },
                onStartSelection = { id ->
                    writeSelectionMode(selectionMode, true)
                    writeSelectedIds(selectedIds, setOf(id))
                },
                onBubbleLongPress = { m ->
                    writeActiveReactionBarId(activeReactionBarId, null)
                    writeSelectionMode(selectionMode, true)
                    writeSelectedIds(selectedIds, setOf(m.id))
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
                    val cur = photoSelection.value
                    photoSelection.value = if (cur?.messageId == messageId) {
                        // Pressing another image of the same album toggles its URL, e.g. {a, b}
                        // with a pressed becomes {b}.
                        val urls = if (url in cur.selectedUrls) cur.selectedUrls - url else cur.selectedUrls + url
                        // Removing the last URL leaves photo-selection mode; a press on a
                        // different message, handled in the else branch, starts a new selection
                        // containing only that URL.
                        if (urls.isEmpty()) null else cur.copy(selectedUrls = urls)
                    } else PhotoSelectionState(messageId, setOf(url))
                },
                onReplyClick = { replyId ->
                    val idx = grouped.indexOfFirst { it.message.id == replyId }
                    if (idx >= 0) scope.launch { scrollToItem(listState, idx) }
                },
                onSwipeReply = { m -> writeReplyToMessage(replyToMessage, m) },
                onBurnAfterListen = { id -> viewModel.burnAfterView(id) },
                onCallEventTap = { writeShowCallbackDialog(showCallbackDialog, true) },
                scope = scope,
                photoSelection = photoSelection.value,
                bottomContentPadding = with(density) { readBottomStackHeightPx(bottomStackHeightPx).toDp() },
                topContentPadding = Dp(readTopHeaderHeightDp(topHeaderHeightDp)),
            )
        }

        // The bar reports its measured height, which becomes the list's top content padding so the
        // first message is not hidden under it.
        PhantomHazeTopBar(
            hazeState = hazeState,
            modifier = Modifier.align(Alignment.TopCenter),
            onHeightChanged = { writeTopHeaderHeightDp(topHeaderHeightDp, it.value) },
        ) {
            // Photo selection, message selection and the plain header are mutually exclusive, and
            // they are checked in that order.
            val photoSel = photoSelection.value
            val selected = readSelectedIds(selectedIds)
            // Single-message actions need exactly one selected id; with two ids selected, single
            // is null and retry and edit are both disabled.
            val single = if (selected.size == 1) msgs.firstOrNull { it.id in selected } else null
            when {
                photoSel != null -> {
                    // May be null if the album message has gone from the list; the bar then still
                    // shows, but reply, forward and delete do nothing.
                    val selMsg = msgs.firstOrNull { it.id == photoSel.messageId }
                    PhotoSelectionTopBar(photoSel, selMsg, viewModel, scope, context, exitPhotoSelection, replyToMessage, openForward)
                }
                // Retry is offered only for one's own FAILED message; edit only for one's own
                // message with non-blank text and no single attachment.
                readSelectionMode(selectionMode) -> DialogScreenTopBar(
                    selectedIds = selectedIds,
                    messages = messages,
                    context = context,
                    clearSelection = clearSelection,
                    canRetry = single != null && single.from == myId && single.status == MessageStatus.FAILED,
                    canEdit = single != null && single.from == myId && single.text.isNotBlank() && single.attachment == null,
                    singleSelected = single,
                    viewModel = viewModel,
                    onForward = openForward,
                    editingMessageId = editingMessageId,
                    showDeletePopup = showDeletePopup,
                )
                else -> {
                    // The Box lets the call dropdown anchor to the top-end corner of the header,
                    // near the call button.
                    Box {
                        DialogHeader(
                            name = peerName,
                            contact = peer,
                            typing = readPeerTyping(peerTyping),
                            onBack = { navController.popBackStack() },
                            onInfo = { navController.navigate(Routes.contactEdit(viewModel.contactId)) },
                            onCall = { writeShowCallMenu(showCallMenu, true) },
                        )
                        DropdownMenu(
                            expanded = readShowCallMenu(showCallMenu),
                            onDismissRequest = { writeShowCallMenu(showCallMenu, false) },
                            modifier = Modifier.align(Alignment.TopEnd),
                        ) {
                            // The audio item passes false and the video item true as the last
                            // argument; with no CallManager the safe call does nothing, though the
                            // menu still closes.
                            DropdownMenuItem(text = { Text(stringResource(R.string.call_audio)) }, onClick = {
                                writeShowCallMenu(showCallMenu, false)
                                callManager?.requestOutgoing(viewModel.contactId, peerName, false)
                            })
                            DropdownMenuItem(text = { Text(stringResource(R.string.call_video)) }, onClick = {
                                writeShowCallMenu(showCallMenu, false)
                                callManager?.requestOutgoing(viewModel.contactId, peerName, true)
                            })
                        }
                    }
                    // The divider is drawn only under the plain header; PhotoSelectionTopBar draws
                    // its own.
                    GlowDivider()
                }
            }
            // The connection banner sits below whichever bar is showing, so connection state stays
            // visible in every mode.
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

        // The bottom stack measures its own height for the list's bottom padding, and it paints
        // the background colour so messages scrolled behind it do not show through.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background)
                .navigationBarsPadding()
                .onSizeChanged { writeBottomStackHeightPx(bottomStackHeightPx, it.height) },
        ) {
            // A compromised flag is checked before deleted; a null peer falls through to the
            // normal composer.
            when {
                peer?.compromised == true -> {
                    // Deleting the compromised contact also pops this screen, since there is
                    // nothing left to show.
                    CompromisedBanner(onDelete = {
                        viewModel.deleteCompromisedContact()
                        navController.popBackStack()
                    })
                    CompromisedComposer()
                }
                peer?.deleted == true -> {
                    DeletedContactBanner()
                    DeletedComposer()
                }
                else -> {
                    val controller = viewModel.composerController
                    // The formatting toolbar slides in only while the composer has a text
                    // selection.
                    AnimatedVisibility(visible = controller.hasSelection) { FormattingToolbar(controller) }
                    // Removal uses list minus, which drops the first attachment equal to the one
                    // tapped.
                    PendingAttachmentsRow(
                        attachments = readPendingAttachments(pendingAttachments),
                        onEdit = { uri -> writeEditingUri(editingUri, uri) },
                        onRemove = { att -> viewModel.setPendingAttachments(readPendingAttachments(pendingAttachments) - att) },
                    )
                    val reply = readReplyToMessage(replyToMessage)
                    // Stopping a recording to send it consumes the reply the same way text send
                    // does, while staging keeps the reply for a later send.
                    ChatBottomBar(
                        isRecording = readIsRecording(isRecording),
                        recTimeRemaining = readRecTimeRemaining(recTimeRemaining),
                        recAmplitude = readRecAmplitude(recAmplitude),
                        recPaused = readRecPaused(recPaused),
                        onStopAndSend = {
                            viewModel.stopRecordingAndSend(readReplyToMessage(replyToMessage))
                            writeReplyToMessage(replyToMessage, null)
                        },
                        onStopAndStage = { viewModel.stopRecordingAndStage() },
                        onCancelRecording = { viewModel.voiceRecording.cancelRecording() },
                        onResumeRecording = { viewModel.voiceRecording.resumeRecording() },
                        onPauseRecording = { viewModel.voiceRecording.pauseRecording() },
                        isCurrentlyRecordingProvider = { viewModel.voiceRecording.isRecording.value },
                        replyToMessage = reply,
                        replySenderName = if (reply?.from == myId) readOwnNickname(ownNickname) else peerName,
                        replyText = reply?.let { replyPreviewText(it) } ?: "",
                        onClearReply = { writeReplyToMessage(replyToMessage, null) },
                        editingActive = readEditingMessageId(editingMessageId) != null,
                        onCancelEdit = {
                            writeEditingMessageId(editingMessageId, null)
                            viewModel.clearComposer()
                        },
                        composerController = controller,
                        onSend = onSend,
                        onAttach = { writeShowAttachMenu(showAttachMenu, true) },
                        onToggleEmoji = { writeShowEmojiPicker(showEmojiPicker, !readShowEmojiPicker(showEmojiPicker)) },
                        showEmojiPicker = readShowEmojiPicker(showEmojiPicker),
                        onSendLongPress = { writeShowSendMenu(showSendMenu, true) },
                        onMicHold = {
                            // Presses within a second of the permission grant are ignored.
                            if (System.currentTimeMillis() - readPermGrantedAt(permGrantedAt) >= 1000L) {
                                // The microphone permission is checked on every hold; without it,
                                // the audio requester is launched instead. If that grant arrives
                                // through onPermGranted, a hold at 5600 ms after a grant at 5000
                                // ms is only 600 ms later and is ignored.
                                val hasMic = ContextCompat.checkSelfPermission(context, AppPermission.MICROPHONE.manifestName()) == PackageManager.PERMISSION_GRANTED
                                if (hasMic) viewModel.voiceRecording.beginRecording() else launchers.audioRequester()
                            }
                        },
                        hasPendingAttachment = readPendingAttachments(pendingAttachments).isNotEmpty(),
                        onPaperclipPositionY = { writePaperclipTopYPx(paperclipTopYPx, it) },
                        onComposerTextChanged = viewModel::onComposerContentChanged,
                    )
                    // Emoji taps append to the composer text; the picker stays open until toggled
                    // off.
                    if (readShowEmojiPicker(showEmojiPicker)) {
                        EmojiPicker(onSelect = { viewModel.appendComposerText(it) })
                    }
                }
            }
        }

        // The menu needs both the composer height and the paperclip position, taken from the
        // measured holders.
        val composerHeight = with(density) { readBottomStackHeightPx(bottomStackHeightPx).toDp() }
        // With a reported Y, the distance is root height minus Y, e.g. 2400 − 2200 = 200 px; a Y
        // of 0 falls back to the composer height, and a Y below the root is clamped to 0.
        val clipY = readPaperclipTopYPx(paperclipTopYPx)
        ChatAttachmentMenuOverlay(
            visible = readShowAttachMenu(showAttachMenu),
            hazeState = hazeState,
            onDismiss = { writeShowAttachMenu(showAttachMenu, false) },
            onCamera = { writeShowAttachMenu(showAttachMenu, false); launchers.cameraRequester() },
            onGallery = { writeShowAttachMenu(showAttachMenu, false); writeShowMediaPicker(showMediaPicker, true) },
            onFile = { writeShowAttachMenu(showAttachMenu, false); launchers.fileLauncher.launch("*/*") },
            onLocation = { writeShowAttachMenu(showAttachMenu, false); launchers.locationRequester() },
            composerHeight = composerHeight,
            paperclipTopFromScreenBottom = if (clipY > 0) with(density) { (rootHeightPx.intValue - clipY).coerceAtLeast(0).toDp() } else composerHeight,
        )
    }

    // The send menu sends the composer content with the chosen lifetime and burn-on-read flag,
    // consumes the reply and then closes itself.
    ChatSendMenuOverlay(
        visible = readShowSendMenu(showSendMenu),
        onSelect = { ttlMs, burnOnRead ->
            viewModel.send(readReplyToMessage(replyToMessage), ttlMs, burnOnRead)
            writeReplyToMessage(replyToMessage, null)
            writeShowSendMenu(showSendMenu, false)
        },
        onDismiss = { writeShowSendMenu(showSendMenu, false) },
    )
    // Picked images are appended to the staged list; choosing the camera from the picker closes
    // the picker before asking for the camera permission.
    ChatMediaPickerHost(
        visible = readShowMediaPicker(showMediaPicker),
        onDismiss = { writeShowMediaPicker(showMediaPicker, false) },
        onAttachmentsReady = { images ->
            writeShowMediaPicker(showMediaPicker, false)
            viewModel.setPendingAttachments(readPendingAttachments(pendingAttachments) + images)
        },
        onCamera = { writeShowMediaPicker(showMediaPicker, false); launchers.cameraRequester() },
        imageOutputDir = imageOutputDir,
        scope = scope,
    )
    // Capture closes the camera at once. The copy with orientation correction runs on the IO
    // dispatcher into imageOutputDir, and the result is staged as a JPEG named after the current
    // time.
    ChatCameraOverlay(
        visible = readShowCamera(showCamera),
        onDismiss = { writeShowCamera(showCamera, false) },
        onPhotoCaptured = { uri ->
            writeShowCamera(showCamera, false)
            scope.launch {
                val fixed = withContext(Dispatchers.IO) { copyAndFixOrientation(context, uri, imageOutputDir) }
                addPending(Attachment.Image("image/jpeg", "photo_${System.currentTimeMillis()}.jpg", fixed.toString()))
            }
        },
    )
    // The lightbox works with indexes into msgs (oldest first), while the list is newest first, so
    // onShowInChat maps the index to an id and then finds that id's position in grouped.
    ChatImageLightbox(
        lightboxUrl = readLightboxUrl(lightboxUrl),
        messages = msgs,
        currentUserId = myId,
        onDismiss = { writeLightboxUrl(lightboxUrl, null) },
        onShowInChat = { idx ->
            writeLightboxUrl(lightboxUrl, null)
            val target = msgs.getOrNull(idx)?.id
            val pos = grouped.indexOfFirst { it.message.id == target }
            if (pos >= 0) scope.launch { scrollToItem(listState, pos) }
        },
        onReply = { m ->
            writeLightboxUrl(lightboxUrl, null)
            writeReplyToMessage(replyToMessage, m)
        },
        onForwardRequested = {
            writeLightboxUrl(lightboxUrl, null)
            openForward()
        },
        onDelete = { id -> writeLightboxUrl(lightboxUrl, null); viewModel.deleteMessage(id) },
        onDeleteForAll = { id -> writeLightboxUrl(lightboxUrl, null); viewModel.deleteMessagesForAll(setOf(id)) },
        onBurnAfterView = { id -> viewModel.burnAfterView(id) },
        scope = scope,
    )
    // The cropper is composed exactly while a decoded source bitmap is present; both its result
    // and its adjustment changes feed the holders.
    readSourceBitmapForAdjust(sourceBitmapForAdjust)?.let { bmp ->
        PhantomCropperDialog(
            sourceBitmap = bmp,
            onResult = { baked -> onEditorResult(scope, editingUri, sourceBitmapForAdjust, context, viewModel, pendingAdjust, baked) },
            mode = EditorMode.PHOTO,
            onAdjustmentsChange = { writePendingAdjust(pendingAdjust, it) },
        )
    }
    // The popup reads the selected ids as they are when it composes; both delete actions act on
    // that set.
    if (readShowDeletePopup(showDeletePopup)) {
        val ids = readSelectedIds(selectedIds)
        DeleteMessagesPopup(
            count = ids.size,
            // Deleting for everyone is offered only when every selected message is one's own.
            canDeleteForAll = msgs.filter { it.id in ids }.all { it.from == myId },
            onDeleteForMe = { viewModel.deleteMessages(ids) },
            onDeleteForAll = { viewModel.deleteMessagesForAll(ids) },
            onDismiss = { writeShowDeletePopup(showDeletePopup, false) },
            onDone = { writeShowDeletePopup(showDeletePopup, false); clearSelection() },
        )
    }
    // The call-event confirmation reuses the delete dialog in non-destructive mode; confirming
    // places an audio call, since the argument is false.
    if (readShowCallbackDialog(showCallbackDialog)) {
        DeleteConfirmationDialog(
            title = stringResource(R.string.call_callback_confirm),
            confirmLabel = stringResource(R.string.cd_call),
            isDestructive = false,
            onConfirm = {
                writeShowCallbackDialog(showCallbackDialog, false)
                callManager?.requestOutgoing(viewModel.contactId, peerName, false)
            },
            onDismiss = { writeShowCallbackDialog(showCallbackDialog, false) },
        )
    }
    // Reactions map each emoji to the ids of those who reacted; a missing message or emoji gives
    // the sheet an empty list.
    readWhoReactedFor(whoReactedFor)?.let { (messageId, emoji) ->
        val userIds = msgs.firstOrNull { it.id == messageId }?.reactions?.get(emoji).orEmpty()
        WhoReactedSheet(emoji = emoji, userIds = userIds, onDismiss = { writeWhoReactedFor(whoReactedFor, null) })
    }
}

/** Back, avatar, name with presence (or typing) and the call button; avatar and name open the contact. */
@Composable
private fun DialogHeader(
    name: String,
    contact: Contact?,
    typing: Boolean,
    onBack: () -> Unit,
    onInfo: () -> Unit,
    onCall: () -> Unit,
) {
    // Context is needed because PresenceFormatter builds the last-seen text from resources.
    val cs = MaterialTheme.colorScheme
    val context = LocalContext.current
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(Spacing.topHeaderHeight)
            .padding(horizontal = Spacing.topBarHorizontal),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.gap8),
    ) {
        // The back arrow is separate from the clickable centre row, so back and contact info never
        // share a tap target.
        Icon(PhantomIcons.arrowLeft, null, Modifier.size(Spacing.iconMedium).hapticClickable(onClick = onBack), tint = cs.onSurface)
        Row(
            Modifier.weight(1f).hapticClickable(onClick = onInfo),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.gap8),
        ) {
            // The online dot is shown only for an online contact that is not deleted; a null
            // contact shows a plain avatar for the name.
            Avatar(
                name = name,
                size = Spacing.avatarMedium,
                isOnline = contact?.isOnline == true && contact.deleted != true,
                photoUrl = contact?.avatarUri,
                userId = contact?.userId,
                shielded = contact?.isShielded == true,
                compromised = contact?.compromised == true,
                deleted = contact?.deleted == true,
            )
            Column {
                Text(name, style = PhantomTypography.nameInList, color = cs.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Status priority: deleted, then typing, then presence; with no contact at all the
                // status is empty.
                val status = when {
                    contact?.deleted == true -> stringResource(R.string.deleted_presence)
                    typing -> "…"
                    contact != null -> PresenceFormatter.format(context, contact.isOnline, contact.lastSeen)
                    else -> ""
                }
                // An empty status drops the second line, so the name sits alone in the header.
                if (status.isNotEmpty()) {
                    // Typing or online turns the status green; everything else uses the muted
                    // colour.
                    Text(status, style = PhantomTypography.subtitle, color = if (typing || contact?.isOnline == true) PhantomTheme.colors.green else cs.onSurfaceVariant)
                }
            }
        }
        // The call button receives the deleted flag, so the button itself controls how it looks
        // for a deleted contact.
        CallButton(onClick = onCall, deleted = contact?.deleted == true)
    }
}

/** Photo-selection bar: reply to, forward, delete or save the photos picked in one album. */
@Composable
private fun PhotoSelectionTopBar(
    photoSel: PhotoSelectionState,
    selMsg: Message?,
    viewModel: DialogViewModel,
    scope: CoroutineScope,
    context: Context,
    exitPhotoSelection: () -> Unit,
    replyToMessage: MutableState<Message?>,
    onForward: () -> Unit,
) {
    // An album's images come from the attachments list, or from the single attachment when that
    // list is empty, keeping only images; with no message the list is empty.
    val bundleImages = selMsg?.let { m -> m.attachments.ifEmpty { listOfNotNull(m.attachment) }.filterIsInstance<Attachment.Image>() }.orEmpty()
    // Everything the bar does acts on photoSel as passed in; every action except forwarding with
    // nothing matched ends photo selection.
    PhotoSelectionHeader(
        selectedCount = photoSel.selectedUrls.size,
        onExit = exitPhotoSelection,
        onReply = {
            selMsg?.let { writeReplyToMessage(replyToMessage, it); exitPhotoSelection() }
        },
        onForward = {
            val chosen = bundleImages.filter { it.dataUri in photoSel.selectedUrls }
            if (chosen.isNotEmpty()) {
                // The message text and rich flag travel with the chosen images into the forward
                // payload before the picker opens; if none of the selected URLs match, nothing
                // happens and selection stays on.
                ForwardPayload.setMulti(selMsg?.text ?: "", chosen, selMsg?.isRich ?: false)
                exitPhotoSelection()
                onForward()
            }
        },
        onDelete = {
            if (selMsg != null) {
                // Selecting every photo of the album deletes the whole message.
                if (photoSel.selectedUrls.size >= bundleImages.size) viewModel.deleteMessages(setOf(selMsg.id))
                else photoSel.selectedUrls.forEach { viewModel.deleteAttachmentFromMessage(selMsg.id, it) }
                // Selection is left only when a message was found; with a null message, delete
                // does nothing.
                exitPhotoSelection()
            }
        },
        onSave = {
            val urls = photoSel.selectedUrls.toList()
            scope.launch { urls.forEach { saveImageToGallery(context, it) } }
            exitPhotoSelection()
        },
    )
    // The photo bar draws its own divider because the plain-header branch's divider is not used in
    // this mode.
    GlowDivider()
}

/** Staged attachments above the composer; images open the editor on tap. */
@Composable
private fun PendingAttachmentsRow(
    attachments: List<Attachment>,
    onEdit: (String) -> Unit,
    onRemove: (Attachment) -> Unit,
) {
    // An empty list composes nothing, so no empty padded row takes space above the composer.
    if (attachments.isEmpty()) return
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = Spacing.screenHorizontal, vertical = Spacing.gap4),
        horizontalArrangement = Arrangement.spacedBy(Spacing.gap8),
    ) {
        // Each tile is a Box, so the remove button can overlap the tile's top-end corner.
        attachments.forEach { att ->
            Box {
                // Only images get a thumbnail and open the editor on tap; other kinds show a
                // one-line label.
                when (att) {
                    is Attachment.Image -> AsyncImage(
                        model = att.dataUri,
                        contentDescription = att.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).hapticClickable { onEdit(att.dataUri) },
                    )
                    else -> Text(
                        when (att) {
                            is Attachment.Document -> att.name
                            is Attachment.Voice -> "%d:%02d".format(att.duration / 60, att.duration % 60)
                            is Attachment.Geo -> stringResource(R.string.preview_location)
                            else -> ""
                        },
                        style = PhantomTypography.uiLabel,
                        color = cs.onSurface,
                        maxLines = 1,
                        modifier = Modifier.background(cs.surfaceVariant, RoundedCornerShape(8.dp)).padding(Spacing.gap8),
                    )
                }
                // The remove button is drawn last in the Box, so it sits above the thumbnail and
                // takes the tap.
                Icon(
                    PhantomIcons.x, null,
                    Modifier.align(Alignment.TopEnd).size(Spacing.iconSmall).background(cs.surface, RoundedCornerShape(50)).hapticClickable { onRemove(att) },
                    tint = cs.onSurface,
                )
            }
        }
    }
}

/** Delete popup for the selected messages: for me, or (own messages only) for everyone. */
@Composable
private fun DeleteMessagesPopup(
    count: Int,
    canDeleteForAll: Boolean,
    onDeleteForMe: () -> Unit,
    onDeleteForAll: () -> Unit,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Dismissing the modal only closes it; the message selection stays as it was.
    PhantomModal(onDismissRequest = onDismiss) {
        // The title uses the plural resource with the count as both the quantity and the format
        // argument.
        Text(pluralStringResource(R.plurals.selected_messages, count, count), style = PhantomTypography.topBarTitle, color = cs.onSurface)
        Text(stringResource(R.string.delete_confirm_body), style = PhantomTypography.bodyText, color = cs.onSurfaceVariant, modifier = Modifier.padding(top = Spacing.gap8))
        Column(Modifier.fillMaxWidth().padding(top = Spacing.gap16), horizontalAlignment = Alignment.End) {
            // Each delete action runs first and then onDone, which closes the popup and clears the
            // message selection.
            Text(
                stringResource(R.string.delete_for_me), style = PhantomTypography.actionButton, color = PhantomTheme.colors.red,
                modifier = Modifier.hapticClickable { onDeleteForMe(); onDone() }.padding(Spacing.gap8),
            )
            // The for-everyone option is left out entirely, not shown disabled, when the caller
            // does not allow it.
            if (canDeleteForAll) {
                Text(
                    stringResource(R.string.delete_for_all), style = PhantomTypography.actionButton, color = PhantomTheme.colors.red,
                    modifier = Modifier.hapticClickable { onDeleteForAll(); onDone() }.padding(Spacing.gap8),
                )
            }
            // Cancel only dismisses, so the selected messages remain selected for another action.
            Text(
                stringResource(R.string.cancel), style = PhantomTypography.actionButton, color = cs.onSurfaceVariant,
                modifier = Modifier.hapticClickable(onClick = onDismiss).padding(Spacing.gap8),
            )
        }
    }
}
