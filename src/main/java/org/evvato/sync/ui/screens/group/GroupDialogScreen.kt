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
import org.evvato.sync.ui.screens.chat.components.PhotoSelectionState
import org.evvato.sync.ui.screens.chat.components.toggleSelection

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
