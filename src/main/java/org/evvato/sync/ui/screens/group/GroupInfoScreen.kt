/*
 * Holds the event handlers and state accessors that a group info screen's composables call. Each
 * small accessor just reads or writes the `value` or `floatValue` of a Compose state holder; the
 * caller owns every holder and passes it in, so this file keeps no state of its own. Avatar
 * editing runs in two stages: a gallery or camera URI goes to `loadPendingAvatar` inside a
 * coroutine, along with the `pendingSource` holder. A cropped bitmap is then written by
 * `persistCroppedAvatar` to a per-group JPEG, and that file's URI is handed to the view model.
 * Each confirm handler clears its dialog flag before calling the matching view model action.
 */
package org.evvato.sync.ui.screens.group

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.evvato.sync.data.model.Group
import org.evvato.sync.data.model.GroupMember
import org.evvato.sync.ui.components.capBitmap

/**
 * These one-line accessors hide whether a holder is `State` or `MutableState`, and callers must
 * pass the holder itself rather than its current value. Writing through a setter triggers
 * recomposition of any composable that read that holder.
 */
private fun group(groupState: State<Group>) = groupState.value
private fun members(membersState: State<List<GroupMember>>) = membersState.value
private fun memberCount(countState: State<Int>) = countState.value
private fun isAdmin(adminState: State<Boolean>) = adminState.value
private fun currentUserId(userIdState: State<String>) = userIdState.value
private fun editName(nameState: MutableState<String>) = nameState.value
private fun setEditName(nameState: MutableState<String>, value: String) { nameState.value = value }
private fun isProtected(protectedState: MutableState<Boolean>) = protectedState.value
private fun setProtected(protectedState: MutableState<Boolean>, value: Boolean) { protectedState.value = value }
private fun leaveProgress(progressState: MutableFloatState) = progressState.floatValue
private fun setLeaveProgress(progressState: MutableFloatState, value: Float) { progressState.floatValue = value }
private fun deleteProgress(progressState: MutableFloatState) = progressState.floatValue
private fun setDeleteProgress(progressState: MutableFloatState, value: Float) { progressState.floatValue = value }
private fun typeHoldProgress(progressState: MutableFloatState) = progressState.floatValue
private fun setTypeHoldProgress(progressState: MutableFloatState, value: Float) { progressState.floatValue = value }
private fun removeMemberTarget(targetState: MutableState<GroupMember?>) = targetState.value
private fun setRemoveMemberTarget(targetState: MutableState<GroupMember?>, value: GroupMember?) { targetState.value = value }
private fun showClearChatConfirm(confirmState: MutableState<Boolean>) = confirmState.value
private fun setShowClearChatConfirm(confirmState: MutableState<Boolean>, value: Boolean) { confirmState.value = value }
private fun pendingSource(sourceState: MutableState<Bitmap?>) = sourceState.value
private fun setPendingSource(sourceState: MutableState<Bitmap?>, value: Bitmap?) { sourceState.value = value }
/**
 * Shrinks the bitmap, saves it as the group's avatar file and points the view model at that file.
 */
private fun persistCroppedAvatar(context: android.content.Context, viewModel: GroupInfoViewModel, bitmap: Bitmap) {
    // The 640 bound is passed to `capBitmap`, so the size written to disk depends on that function
    // rather than on the incoming crop.
    val capped = capBitmap(bitmap, 640)
    // The name depends only on `groupId`, so each group has exactly one avatar file and every save
    // overwrites it. For example, `groupId` "g1" always writes `filesDir/group_avatar_g1.jpg`.
    val avatarFile = File(context.filesDir, "group_avatar_${viewModel.groupId}.jpg")
    // `use` closes the stream even if `compress` throws. The JPEG is written at quality 90.
    FileOutputStream(avatarFile).use { out ->
        capped.compress(Bitmap.CompressFormat.JPEG, 90, out)
    }
    // The timestamp query makes the same file path load as a new image
    val uri = avatarFile.toURI().toString() + "?t=" + System.currentTimeMillis()
    // The URI passed here is the plain `file:` URI plus the `?t=` suffix, so two saves a
    // millisecond or more apart yield different strings.
    viewModel.updateAvatar(uri)
}
private fun loadPendingAvatarFromGallery(
    scope: CoroutineScope,
    context: android.content.Context,
    pendingSource: MutableState<Bitmap?>,
    uri: Uri?
) {
    // A null URI means nothing was picked, so the call does nothing and `pendingSource` is left as
    // it was.
    uri?.let {
        scope.launch { loadPendingAvatar(context, it, pendingSource) }
    }
}
private fun showAvatarCamera(cameraState: MutableState<Boolean>) = cameraState.value
private fun setShowAvatarCamera(cameraState: MutableState<Boolean>, value: Boolean) { cameraState.value = value }
private fun showAvatarSourceMenu(menuState: MutableState<Boolean>) = menuState.value
private fun setShowAvatarSourceMenu(menuState: MutableState<Boolean>, value: Boolean) { menuState.value = value }
private fun showGroupQr(qrState: MutableState<Boolean>) = qrState.value
private fun setShowGroupQr(qrState: MutableState<Boolean>, value: Boolean) { qrState.value = value }
private fun showLeaveConfirm(confirmState: MutableState<Boolean>) = confirmState.value
private fun setShowLeaveConfirm(confirmState: MutableState<Boolean>, value: Boolean) { confirmState.value = value }
private fun showDeleteConfirm(confirmState: MutableState<Boolean>) = confirmState.value
private fun setShowDeleteConfirm(confirmState: MutableState<Boolean>, value: Boolean) { confirmState.value = value }
private fun showMakeOpenConfirm(confirmState: MutableState<Boolean>) = confirmState.value
private fun setShowMakeOpenConfirm(confirmState: MutableState<Boolean>, value: Boolean) { confirmState.value = value }
private fun topHeaderHeight(heightState: MutableState<Dp>) = heightState.value
private fun setTopHeaderHeight(heightState: MutableState<Dp>, value: Dp) { heightState.value = value }
private fun cameraCaptureHandled(
    scope: CoroutineScope,
    showAvatarCamera: MutableState<Boolean>,
    context: android.content.Context,
    pendingSource: MutableState<Bitmap?>,
    uri: Uri
) {
    // The camera flag is cleared synchronously, before the coroutine starts, so the camera closes
    // even while loading is still pending or if it fails.
    showAvatarCamera.value = false
    scope.launch {
        loadPendingAvatar(context, uri, pendingSource)
    }
}
private fun leaveGroupRequested(
    viewModel: GroupInfoViewModel,
    showLeaveConfirm: MutableState<Boolean>,
    onBack: () -> Unit
) {
    // The dialog is dismissed first, so it does not stay on screen while the view model works.
    showLeaveConfirm.value = false
    // `onBack` is not called here directly; navigation happens only when the view model invokes
    // the callback it was given.
    viewModel.leaveGroup { onBack() }
}
private fun deleteGroupRequested(
    viewModel: GroupInfoViewModel,
    showDeleteConfirm: MutableState<Boolean>,
    onBack: () -> Unit
) {
    // The delete flow follows the same order as leave: hide the confirm dialog, then let the view
    // model's callback trigger `onBack`.
    showDeleteConfirm.value = false
    viewModel.deleteGroup { onBack() }
}
private fun clearGroupChatRequested(
    viewModel: GroupInfoViewModel,
    showClearChatConfirm: MutableState<Boolean>
) {
    // Unlike leave and delete, clearing the chat passes no callback, so the user stays on this
    // screen.
    showClearChatConfirm.value = false
    viewModel.clearGroupChat()
}
