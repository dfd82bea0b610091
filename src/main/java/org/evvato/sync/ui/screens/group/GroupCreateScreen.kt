/*
 * Helpers for a Compose screen that creates a group: thin read and write wrappers over the
 * screen's State objects, a coroutine that scrolls the contact list to the top, handlers for
 * gallery and camera results and for saving a cropped avatar, and a LazyListScope builder that
 * lays out the form. The builder reads the passed state holders to decide which rows exist, and
 * the ViewModel is handed to rows that change settings. Result handlers launch work on the
 * supplied CoroutineScope so the callbacks themselves return at once.
 */
package org.evvato.sync.ui.screens.group

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.evvato.sync.data.model.Contact
import org.evvato.sync.ui.components.capBitmap

/** Scroll list to top. */
private suspend fun scrollListToTop(listState: LazyListState) {
    // When the first item is already at offset zero there is nothing to animate, so the function
    // returns without starting a scroll.
    if (listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0) return
    listState.animateScrollToItem(0)
    // animateScrollToItem can return while the offset is still non-zero, for example if the
    // animation is interrupted, so the suspend call is not taken as proof of reaching the top.
    if (listState.firstVisibleItemScrollOffset == 0) return
    // Suspends until a snapshot of the offset reads exactly 0, so callers resume only once the
    // list is really at the top; first() then ends the collection.
    snapshotFlow { listState.firstVisibleItemScrollOffset }
        .filter { it == 0 }
        .first()
}

/**
 * Each of these accessors just reads or sets the value of the given state holder, and a read done
 * during composition makes that composition observe later changes.
 */
private fun readContacts(delegate: androidx.compose.runtime.State<List<Contact>>) = delegate.value
fun readGroupName(delegate: androidx.compose.runtime.State<String>) = delegate.value
fun readSelectedContacts(delegate: androidx.compose.runtime.State<Set<String>>) = delegate.value
fun readIsProtected(delegate: androidx.compose.runtime.State<Boolean>) = delegate.value
fun readAdminOnlyAdd(delegate: androidx.compose.runtime.State<Boolean>) = delegate.value
fun readIsDeadDrop(delegate: androidx.compose.runtime.State<Boolean>) = delegate.value
private fun readIsCreating(delegate: androidx.compose.runtime.State<Boolean>) = delegate.value
fun readError(delegate: androidx.compose.runtime.State<String?>) = delegate.value

fun writeShowDeadDropInfo(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun readShowDeadDropInfo(delegate: MutableState<Boolean>) = delegate.value

private fun readSearchQuery(delegate: MutableState<String>) = delegate.value

private fun writeSearchQuery(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

private fun readTopHeaderHeight(delegate: MutableState<Dp>) = delegate.value

private fun writeTopHeaderHeight(delegate: MutableState<Dp>, value: Dp) {
    delegate.value = value
}

private fun readBottomBarHeight(delegate: MutableState<Dp>) = delegate.value

private fun writeBottomBarHeight(delegate: MutableState<Dp>, value: Dp) {
    delegate.value = value
}

fun readPendingAvatarUri(delegate: State<String?>) = delegate.value

private fun readPendingSource(delegate: androidx.compose.runtime.MutableState<Bitmap?>) =
    delegate.value
fun writePendingSource(delegate: androidx.compose.runtime.MutableState<Bitmap?>, value: Bitmap?) {
    delegate.value = value
}

private fun readShowAvatarSourceMenu(delegate: MutableState<Boolean>) = delegate.value

fun writeShowAvatarSourceMenu(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun readShowAvatarCamera(delegate: androidx.compose.runtime.MutableState<Boolean>) =
    delegate.value
private fun writeShowAvatarCamera(delegate: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

/**
 * Writes to one fixed file name in filesDir, so each save replaces the previous pending avatar and
 * only one pending image exists at a time.
 */
private fun saveCroppedAvatar(context: Context, viewModel: GroupCreateViewModel, bitmap: Bitmap) {
    // Cap the bitmap size before writing the pending avatar file.
    val capped = capBitmap(bitmap, 640)
    val out = java.io.File(context.filesDir, "group_avatar_pending.jpg")
    // The stream is closed by use even if compress throws; the JPEG is written at quality 90 from
    // the capped bitmap, not the original.
    java.io.FileOutputStream(out).use { capped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // The timestamp makes the URI differ on every save of the same file.
    viewModel.setPendingAvatar(out.toURI().toString() + "?t=${System.currentTimeMillis()}")
}

private fun onGalleryResult(
    scope: CoroutineScope,
    context: Context,
    pendingSourceDelegate: androidx.compose.runtime.MutableState<Bitmap?>,
    uri: Uri?
) {
    // A null uri, which the gallery picker delivers when nothing was chosen, leaves the pending
    // source untouched.
    if (uri == null) return
    scope.launch { pickAvatarFromGallery(context, uri, pendingSourceDelegate) }
}

/**
 * Builds the form rows in a fixed top-to-bottom order: header, name field, protected toggle and
 * its description, admin-only toggle and description, dead-drop toggle, selected chips, one row
 * per filtered contact, then the error banner.
 */
private fun LazyListScope.groupContent(
    filteredContacts: List<Contact>,
    colorScheme: androidx.compose.material3.ColorScheme,
    groupNameDelegate: androidx.compose.runtime.State<String>,
    pendingAvatarUriDelegate: androidx.compose.runtime.State<String>,
    isProtectedDelegate: androidx.compose.runtime.State<Boolean>,
    isDeadDropDelegate: androidx.compose.runtime.State<Boolean>,
    showAvatarSourceMenuDelegate: androidx.compose.runtime.MutableState<Boolean>,
    viewModel: GroupCreateViewModel,
    adminOnlyAddDelegate: androidx.compose.runtime.State<Boolean>,
    phantom: org.evvato.sync.ui.theme.PhantomColors,
    showDeadDropInfoDelegate: androidx.compose.runtime.MutableState<Boolean>,
    selectedContactsDelegate: androidx.compose.runtime.State<Set<String>>,
    errorDelegate: androidx.compose.runtime.State<String?>,
) {
    // ── Name + avatar header ──────────────────────────────────────────
    item {
        GroupCreateHeaderItem(
            colorScheme = colorScheme,
            groupNameDelegate = groupNameDelegate,
            pendingAvatarUriDelegate = pendingAvatarUriDelegate,
            isProtectedDelegate = isProtectedDelegate,
            isDeadDropDelegate = isDeadDropDelegate,
            showAvatarSourceMenuDelegate = showAvatarSourceMenuDelegate
        )
    }

    // ── Group Name Field ──────────────────────────────────────────────────
    item {
        GroupNameField(
            viewModel = viewModel,
            groupNameDelegate = groupNameDelegate
        )
    }

    // ── Protected Mode Toggle ─────────────────────────────────────────────
    item {
        ProtectedToggle(
            viewModel = viewModel,
            isProtectedDelegate = isProtectedDelegate
        )
    }
    item {
        ProtectedDescription(isProtectedDelegate = isProtectedDelegate)
    }

    // ── Admin-only member add ─────────────────────────────────────────────
    item {
        AdminOnlyToggle(viewModel = viewModel, adminOnlyAddDelegate = adminOnlyAddDelegate)
    }
    item {
        AdminOnlyDescription(adminOnlyAddDelegate = adminOnlyAddDelegate)
    }

    // ── Dead Drop Toggle ──────────────────────────────────────────────────
    item {
        DeadDropToggle(
            phantom = phantom,
            colorScheme = colorScheme,
            viewModel = viewModel,
            isDeadDropDelegate = isDeadDropDelegate,
            showDeadDropInfoDelegate = showDeadDropInfoDelegate
        )
    }
    // The expiry info row exists only while dead drop is on; its state is read while the list is
    // built, so toggling it adds or removes the item rather than hiding it.
    if (readIsDeadDrop(isDeadDropDelegate)) {
        item { DeadDropExpiryInfo() }
    }

    // ── Selected chips + contact list (multi) ─────────────────────────────
    item {
        SelectedContactsChips(selectedContactsDelegate = selectedContactsDelegate)
    }

    // Each contact row is keyed by userId so selection rows keep their identity when the filter
    // changes; userId must not repeat within filteredContacts, because lazy list keys have to be
    // unique.
    items(filteredContacts.size, key = { filteredContacts[it].userId }) { idx ->
        ContactRow(
            contacts = filteredContacts,
            selectedContactsDelegate = selectedContactsDelegate,
            viewModel = viewModel,
            colorScheme = colorScheme,
            index = idx
        )
    }

    // ── Error banner ──────────────────────────────────────────────────────
    if (readError(errorDelegate) != null) {
        // Added only when the error state is non-null at build time, so the banner always sits
        // after the last contact row.
        item {
            ErrorBanner(
                phantom = phantom,
                errorDelegate = errorDelegate
            )
        }
    }
}

/**
 * Launches the scroll on the given scope because scrollListToTop suspends and click handlers
 * cannot.
 */
private fun onScrollToTop(scope: CoroutineScope, lazyListState: androidx.compose.foundation.lazy.LazyListState) {
    scope.launch { scrollListToTop(lazyListState) }
}

private fun onCameraResult(
    scope: CoroutineScope,
    showAvatarCameraDelegate: androidx.compose.runtime.MutableState<Boolean>,
    context: Context,
    pendingSourceDelegate: androidx.compose.runtime.MutableState<Bitmap?>,
    uri: Uri
) {
    // The camera is hidden before the coroutine starts, so closing it does not wait on
    // pickAvatarFromCamera finishing or failing.
    writeShowAvatarCamera(showAvatarCameraDelegate, false)
    scope.launch { pickAvatarFromCamera(context, uri, pendingSourceDelegate) }
}
