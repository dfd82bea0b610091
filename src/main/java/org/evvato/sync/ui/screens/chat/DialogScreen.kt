package org.evvato.sync.ui.screens.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.Message
import org.evvato.sync.ui.components.AdjustValues
import org.evvato.sync.ui.screens.chat.components.PhotoSelectionState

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
 * Each read accessor returns the state's current value. Called inside a composition, that read
 * subscribes the caller to later changes.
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
 * Null means no retry time is set.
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

/**
 * Each write accessor replaces the held value. Any composition that read the state is recomposed,
 * and writing an equal value does not trigger recomposition.
 */
internal fun readShowSearch(showSearch: MutableState<Boolean>): Boolean {
    return showSearch.value
}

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
 * The returned set is the held snapshot. To change the selection, write a new set through
 * writeSelectedIds; changing the snapshot in place would not notify readers.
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

/**
 * The pair is null when no who-reacted view is open.
 */
private fun readWhoReactedFor(whoReactedFor: MutableState<Pair<String, String>?>): Pair<String, String>? {
    return whoReactedFor.value
}

private fun writeWhoReactedFor(whoReactedFor: MutableState<Pair<String, String>?>, pair: Pair<String, String>?) {
    whoReactedFor.value = pair
}

private fun readEditingUri(editingUri: MutableState<String?>): String? {
    return editingUri.value
}

private fun writeEditingUri(editingUri: MutableState<String?>, value: String?) {
    editingUri.value = value
}

private fun readPendingAdjust(pendingAdjust: MutableState<AdjustValues?>): AdjustValues? {
    return pendingAdjust.value
}

/**
 * Writing null clears any pending adjust values.
 */
internal fun writePendingAdjust(pendingAdjust: MutableState<AdjustValues?>, values: AdjustValues?) {
    pendingAdjust.value = values
}

private fun readSourceBitmapForAdjust(sourceBitmapForAdjust: MutableState<Bitmap?>): Bitmap? {
    return sourceBitmapForAdjust.value
}

/**
 * Writing null drops the screen's reference to the bitmap. It does not recycle the bitmap.
 */
private fun writeSourceBitmapForAdjust(sourceBitmapForAdjust: MutableState<Bitmap?>, bitmap: Bitmap?) {
    sourceBitmapForAdjust.value = bitmap
}

/**
 * Handles the image editor's result. A null baked bitmap means there is nothing to save, so only
 * the editing state is cleared.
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
    // The URI must be captured before the next line clears it, otherwise the save below would
    // never see it.
    val originalUri = editingUri.value
    // Both editor fields are cleared on every result, saved or not, so the editor closes and the
    // source bitmap reference is dropped even when nothing is written.
    editingUri.value = null
    sourceBitmapForAdjust.value = null
    // A save needs both a result bitmap and the URI it was made from. If either is null the edit
    // is dropped silently.
    if (baked != null && originalUri != null) {
        // The save runs in the caller's scope, so cancelling that scope can stop a save that has
        // already started. The state above is cleared at once and does not wait for the save to
        // finish.
        scope.launch {
            saveEditedBitmap(baked, context, viewModel, originalUri, pendingAdjust)
        }
    }
}

/**
 * The value is read through intValue, so the MutableIntState is used without boxing the Int. The
 * height is in pixels, unlike the header height below, which is in dp.
 */
private fun readBottomStackHeightPx(bottomStackHeightPx: MutableIntState): Int {
    return bottomStackHeightPx.intValue
}

/**
 * The value is in pixels, so the caller must measure it in pixels.
 */
private fun writeBottomStackHeightPx(bottomStackHeightPx: MutableIntState, i: Int) {
    bottomStackHeightPx.intValue = i
}

/**
 * The value is in pixels, so the caller must measure it in pixels.
 */
private fun readPaperclipTopYPx(paperclipTopYPx: MutableIntState): Int {
    return paperclipTopYPx.intValue
}

private fun writePaperclipTopYPx(paperclipTopYPx: MutableIntState, i: Int) {
    paperclipTopYPx.intValue = i
}

/**
 * The Dp is read back as its raw float value. A header 56.dp high reads as 56f, with no density
 * conversion.
 */
private fun readTopHeaderHeightDp(topHeaderHeightDp: MutableState<Dp>): Float {
    return topHeaderHeightDp.value.value
}

/**
 * The float is wrapped straight into a Dp. The caller must pass dp units; passing pixels would
 * make the header too large on any density above 1.
 */
private fun writeTopHeaderHeightDp(topHeaderHeightDp: MutableState<Dp>, f: Float) {
    topHeaderHeightDp.value = Dp(f)
}
