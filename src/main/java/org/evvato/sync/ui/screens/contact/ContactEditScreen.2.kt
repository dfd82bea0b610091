package org.evvato.sync.ui.screens.contact

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.evvato.sync.data.model.Contact
import org.evvato.sync.ui.components.capBitmap

private fun readContact(state: State<Contact?>): Contact? = state.value
private fun readSafetyNumber(state: State<String?>): String? = state.value
private fun readIsVerified(state: State<Boolean>): Boolean = state.value
private fun readAliasText(state: MutableState<String>): String = state.value
private fun writeAliasText(state: MutableState<String>, value: String) {
    state.value = value
}
private fun readShowDeleteConfirm(state: MutableState<Boolean>): Boolean = state.value
private fun writeShowDeleteConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readShowClearHistoryDialog(state: MutableState<Boolean>): Boolean = state.value
private fun writeShowClearHistoryDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readShowUnshieldConfirm(state: MutableState<Boolean>): Boolean = state.value
private fun writeShowUnshieldConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readPendingSource(state: MutableState<Bitmap?>): Bitmap? = state.value
internal fun writePendingSource(state: MutableState<Bitmap?>, value: Bitmap?) {
    state.value = value
}

private fun saveCroppedAvatar(context: Context, viewModel: ContactEditViewModel, bitmap: Bitmap) {
    // Capped at 640 before writing so the stored JPEG stays bounded whatever size the crop
    // produced.
    val capped = capBitmap(bitmap, 640)
    // One file per contact id, so a new avatar overwrites the previous one instead of piling up
    // copies.
    val file = File(context.filesDir, "contact_avatar_${viewModel.contactId}.jpg")
    FileOutputStream(file).use { os -> capped.compress(Bitmap.CompressFormat.JPEG, 90, os) }
    // The timestamp query changes the URI on every save although the file path stays the same, so
    // anything keyed on the URI string sees a new value after re-cropping.
    viewModel.saveAvatarUri(file.toURI().toString() + "?t=${System.currentTimeMillis()}")
}

private fun onGalleryResult(
    scope: CoroutineScope,
    context: Context,
    pendingSource: MutableState<Bitmap?>,
    uri: Uri?,
) {
    // A null URI means the picker was dismissed; nothing is loaded and the pending source keeps
    // its value.
    uri ?: return
    scope.launch { loadPickedImage(context, uri, pendingSource) }
}

private fun readShowCamera(state: MutableState<Boolean>): Boolean = state.value
private fun writeShowCamera(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readShowAvatarSourceMenu(state: MutableState<Boolean>): Boolean = state.value
private fun writeShowAvatarSourceMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * Stored as Dp but exchanged as a raw Float in dp units.
 */
private fun readTopHeaderHeight(state: MutableState<Dp>): Float = state.value.value
private fun writeTopHeaderHeight(state: MutableState<Dp>, value: Float) {
    state.value = value.dp
}

private fun onUnshieldConfirmed(
    viewModel: ContactEditViewModel,
    showUnshieldConfirm: MutableState<Boolean>,
) {
    writeShowUnshieldConfirm(showUnshieldConfirm, false)
    viewModel.setShielded(false)
}

private fun onSaveAndBack(
    viewModel: ContactEditViewModel,
    onBack: () -> Unit,
    aliasText: MutableState<String>,
) {
    // The alias is saved before navigating back, because leaving the screen may drop the text
    // state.
    viewModel.saveAlias(readAliasText(aliasText))
    onBack()
}

private fun onCameraResult(
    scope: CoroutineScope,
    showCamera: MutableState<Boolean>,
    context: Context,
    pendingSource: MutableState<Bitmap?>,
    uri: Uri,
) {
    // The camera is hidden before loading starts, so it closes even if decoding the image is slow
    // or fails.
    writeShowCamera(showCamera, false)
    scope.launch { loadCameraImage(context, uri, pendingSource) }
}

private fun onDeleteConfirmed(
    viewModel: ContactEditViewModel,
    onDeleted: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // The dialog is closed before deletion, so it is not left open over a contact that is gone.
    writeShowDeleteConfirm(showDeleteConfirm, false)
    viewModel.deleteContact()
    onDeleted()
}
