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
import org.evvato.sync.ui.components.EditorOutputCap
import org.evvato.sync.ui.components.capBitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.hazeSource
import org.evvato.sync.R
import org.evvato.sync.ui.components.AvatarSourcePickerModal
import org.evvato.sync.ui.components.CameraCapture
import org.evvato.sync.ui.components.PhantomCropperDialog
import org.evvato.sync.ui.components.PhantomHazeTopBar
import org.evvato.sync.ui.components.QrDisplayDialog
import org.evvato.sync.ui.components.QrProtocol
import org.evvato.sync.ui.screens.chat.DeleteConfirmationDialog
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.phantomBarHaze
import androidx.compose.ui.text.style.TextOverflow
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import androidx.compose.foundation.layout.heightIn
import org.evvato.sync.data.model.GroupRole
import org.evvato.sync.ui.theme.phantomCard
import org.evvato.sync.ui.theme.withHexAlpha
import org.evvato.sync.util.PresenceFormatter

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
    val capped = capBitmap(bitmap, EditorOutputCap.AVATAR_MAX_DIM)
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
        scope.launch { loadPendingSource(context, it, pendingSource) }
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
        loadPendingSource(context, uri, pendingSource)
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

/*
 * Renders the settings page for one group chat from GroupInfoViewModel's state flows, and turns
 * taps into view-model calls such as renaming, removing members, opening the group, leaving,
 * deleting and clearing the chat. Local remembered flags decide which confirmation dialog, picker
 * or camera is on screen, and each dialog clears its own flag on dismiss or confirm. A new avatar
 * comes from the gallery launcher or the camera, goes through loadSourceFromUri into
 * pendingSource, which opens the cropper, and the cropped result goes to persistCroppedAvatar. The
 * scrolling list sits under a header and a bottom bar that blur it through a shared haze state,
 * and the list's padding follows the measured header height and the navigation bar inset.
 * Dead-drop groups hide the rename field, the open/protected toggle and the member list, and may
 * show an internet share row instead.
 */
// Main group info screen: wires up the view model state, the remembered dialog
// flags, the avatar and camera launchers, and the lazy list of group content.
@Composable
fun GroupInfoScreen(
    onBack: () -> Unit,
    onAddMember: () -> Unit = {},
    onMemberClick: (String) -> Unit = {},
    viewModel: GroupInfoViewModel = androidx.hilt.navigation.compose.hiltViewModel()
) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    // Each collectAsState turns a view-model flow into Compose state, so every emission recomposes
    // the parts that read it; group may be null, and every use below handles that with safe calls
    // and defaults.
    val groupState = viewModel.group.collectAsState()
    val group by groupState
    // May be null before it loads; the member section below treats null as an empty list and
    // counts it as 0.
    val members by viewModel.members.collectAsState()
    // Kept apart from the members list: it drives the plural subtitle and the header's count,
    // while the member section counts the list itself.
    val memberCount by viewModel.memberCount.collectAsState()
    // Gates the avatar picker, the rename field, the toggle's admin flag, the remove buttons and
    // the choice between Leave and Delete.
    val isAdminState = viewModel.isCurrentUserAdmin.collectAsState()
    val isAdmin by isAdminState
    // Used only to keep the remove button off the viewer's own row.
    val currentUserId by viewModel.currentUserId.collectAsState()

    // A null group counts as not a dead drop, so the normal layout shows while the group is still
    // loading.
    val isDeadDrop = group?.isDeadDrop == true
    // Keying remember on group?.name resets the text whenever the stored name changes. If the view
    // model emits "Team" after a rename, the field shows "Team" and drops anything typed. Until
    // then, edits live only here and are sent on the keyboard's Done action.
    var editName by remember(group?.name) { mutableStateOf(group?.name ?: "") }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Local copy of the protected flag, true while the group is null. It is keyed on the stored
    // value, so a new emission from the view model replaces any change the toggle made here.
    val isProtectedState = remember(group?.isProtected) { mutableStateOf(group?.isProtected ?: true) }
    var isProtected by isProtectedState

    val nicknamePopupAlpha = remember { mutableFloatStateOf(0f) }
    val deletePopupAlpha = remember { mutableFloatStateOf(0f) }
    val leavePopupAlpha = remember { mutableFloatStateOf(0f) }

    // Non-null while the remove-member popup is open. Confirming removes that member by userId and
    // then clears it; dismissing just clears it.
    var removeMemberTarget by remember { mutableStateOf<GroupMember?>(null) }

    // Controls the clear-chat confirmation composed at the end of the function.
    var showClearChatConfirm by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Coroutine scope tied to this composition, used to run bitmap decoding for both avatar
    // sources; that work is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // ── Avatar pipeline ────────────────────────────────────
    // [pendingSource] holds the decoded source bitmap waiting for crop. Null
    // unless the cropper dialog is showing.
    val pendingSourceState = remember { mutableStateOf<android.graphics.Bitmap?>(null) }
    var pendingSource by pendingSourceState

    // The cropper runs in AVATAR mode on the decoded source. Its result callback is the only place
    // that sets pendingSource back to null.
    pendingSource?.let { src ->
        PhantomCropperDialog(
            sourceBitmap = src,
            mode = org.evvato.sync.ui.components.EditorMode.AVATAR,
            onResult = { result ->
                pendingSource = null
                if (result != null) {
                    // pendingSource is cleared before persisting, so the cropper closes on both
                    // confirm and cancel. A null result counts as a cancel and nothing is saved.
                    persistCroppedAvatar(context, viewModel, result)
                }
            }
        )
    }

    // ── Avatar source picker state ────────────────────────
    // The gallery picker feeds decoded bitmaps into [pendingSource].
    val galleryLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri: android.net.Uri? ->
        uri?.let {
            // GetContent returns null when the user backs out of the picker, and then nothing
            // happens. Otherwise decoding is launched in the screen's scope rather than run inside
            // the result callback.
            scope.launch { loadPendingSource(context, it, pendingSourceState) }
        }
    }
    // Set by the source modal's camera choice; it composes CameraCapture near the end of the
    // function.
    var showAvatarCamera by remember { mutableStateOf(false) }
    // Set by admins tapping the avatar; it shows the gallery/camera chooser.
    var showAvatarSourceMenu by remember { mutableStateOf(false) }

    // ── Group QR / Leave / Delete state ───────────────────
    var showGroupQr by remember { mutableStateOf(false) }
    var showLeaveConfirm by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Set by the toggle when the user switches to open. The group only becomes open once this
    // dialog is confirmed.
    val showMakeOpenConfirm = remember { mutableStateOf(false) }

    // ── Haze: glass header and bottom bar over the list ────
    val screenHazeState = dev.chrisbanes.haze.rememberHazeState()
    // Header height as reported by PhantomHazeTopBar. It starts at 0 until the first measurement
    // and becomes the list's top content padding, so the first item does not sit under the header.
    var topHeaderHeightDp by remember { mutableStateOf(0.dp) }

    // Bottom inset of the system navigation bar. It sets both the list's bottom padding and the
    // height of the blank box in the bottom bar.
    val navBarBottom = androidx.compose.foundation.layout.WindowInsets.navigationBars
        .asPaddingValues()
        .calculateBottomPadding()

    // A Box draws later children over earlier ones, so the list comes first and the header and
    // bottom bar are layered on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Marking this column as the haze source lets the header and bottom bar, which share
        // screenHazeState, blur whatever list content scrolls beneath them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .hazeSource(screenHazeState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Bottom padding is the inset plus 16 dp, so with a 48 dp inset the last item can rest
            // 64 dp above the screen edge; items are spaced 24 dp apart.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = Spacing.screenHorizontal),
                contentPadding = PaddingValues(
                    top = topHeaderHeightDp,
                    bottom = navBarBottom + 16.dp
                ),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
        // Group info block (avatar + name + members count)
        item {
            // Only admins can open the avatar source menu, because the avatar's clickable is
            // disabled when isAdmin is false and taps then do nothing.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Admins tap the avatar to pick a new one
                Box(
                    modifier = Modifier.clickable(enabled = isAdmin) { showAvatarSourceMenu = true }
                ) {
                    // Gets an empty name while the group is unknown; avatarUri may be null.
                    Avatar(
                        name = group?.name ?: "",
                        photoUrl = group?.avatarUri,
                        size = Spacing.avatarMedium
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The dead-drop icon wins. A normal group shows the globe icon only when it is
                    // not protected, and a protected group shows no icon.
                    if (isDeadDrop) {
                        Icon(
                            Icons.Default.VisibilityOff,
                            contentDescription = stringResource(R.string.dead_drop),
                            tint = colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(16.dp)
                        )
                    } else if (!isProtected) {
                        Icon(
                            Icons.Default.Public,
                            contentDescription = "Open",
                            tint = colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                    // Dead drops show their label instead of a count. Otherwise memberCount is
                    // passed both as the plural quantity and as the format argument, so 1 picks
                    // the singular string and 5 the plural one with 5 filled in.
                    Text(
                        text = if (isDeadDrop) stringResource(R.string.dead_drop)
                               else pluralStringResource(R.plurals.members_count, memberCount, memberCount),
                        style = MaterialTheme.typography.bodySmall,
                        color = colorScheme.onSurfaceVariant
                    )
                }
            }
        }

        // Edit group name (admin only, not for dead drop)
        if (isAdmin && !isDeadDrop) {
            // The rename field is added only for admins of groups that are not dead drops, so
            // other users never see an editable name.
            item {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        stringResource(R.string.group_name_placeholder),
                        style = MaterialTheme.typography.labelLarge,
                        color = colorScheme.primary
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Nothing is sent while typing. Only Done calls updateGroupName, with
                    // surrounding spaces trimmed so "  Team " is saved as "Team", and then hides
                    // the soft keyboard if a controller is present.
                    OutlinedTextField(
                        value = editName,
                        onValueChange = { editName = it },
                        modifier = Modifier.fillMaxWidth(),
                        shape = cardShape,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = colorScheme.primary,
                            unfocusedBorderColor = colorScheme.outline,
                            focusedContainerColor = colorScheme.surfaceVariant,
                            unfocusedContainerColor = colorScheme.surfaceVariant,
                            cursorColor = colorScheme.primary,
                            focusedTextColor = colorScheme.onSurface,
                            unfocusedTextColor = colorScheme.onSurface
                        ),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.None
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                viewModel.renameGroup(editName.trim())
                                keyboardController?.hide()
                            }
                        ),
                        textStyle = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }

        // Protected / Open toggle (not for dead drop).
        // Going from protected → open asks for confirmation first;
        // open → protected is one tap.
        if (!isDeadDrop) {
            item {
                // The type toggle asks before going open and shows its own confirm dialog.
                GroupInfoItem(isProtectedState, viewModel, colorScheme, isAdminState, phantom, showMakeOpenConfirm)
            }
        }

        // Section divider
        item {
            // Separates the group details and settings above from the invite, member and action
            // sections below.
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorScheme.outline
            )
        }

        // Group invite QR
        item {
            // Tapping anywhere on the row sets showGroupQr; the QR dialog itself only composes
            // once the group is loaded.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Shapes.medium)
                    .background(colorScheme.surfaceVariant)
                    .clickable { showGroupQr = true }
                    .border(0.5.dp, colorScheme.outline, Shapes.medium)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "📷",
                    style = MaterialTheme.typography.titleSmall,
                    color = colorScheme.primary,
                    fontSize = 18.sp
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        stringResource(R.string.qr_group_code),
                        color = colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp
                    )
                    Text(
                        stringResource(R.string.group_invite_hint),
                        color = colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
        }

        // Dead Drop internet share row — only when the drop has a delete token.
        if (isDeadDrop) {
            // The share row is added only for a dead drop whose dropDeleteToken is non-null; a
            // dead drop without a token gets no row.
            val dropToken = group?.dropDeleteToken
            if (dropToken != null) {
                item {
                    GroupInfoPolicyItem(
                        viewModel = viewModel,
                        groupState = groupState,
                        colorScheme = colorScheme
                    )
                }
            }
        }

        // Add member button
        if (isDeadDrop) {
            // Dead Drop: add participants button
            item {
                // Dead drops get only this add-participants button and no member list. It uses the
                // same onAddMember callback as normal groups.
                Button(
                    onClick = onAddMember,
                    modifier = Modifier.fillMaxWidth(),
                    shape = Shapes.medium,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colorScheme.primary),
                    border = BorderStroke(1.dp, colorScheme.primary)
                ) {
                    Text(stringResource(R.string.add_member), style = MaterialTheme.typography.labelLarge)
                }
            }
        } else {
            item {
                // For normal groups the add button, the member header and every member row sit in
                // one list item, so all member rows compose together rather than one lazy item
                // each.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Button(
                        onClick = onAddMember,
                        modifier = Modifier.fillMaxWidth(),
                        shape = Shapes.medium,
                        colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
                            contentColor = colorScheme.primary
                        ),
                        border = BorderStroke(1.dp, colorScheme.primary)
                    ) {
                        // The header after this button shows the size of the loaded members list
                        // rather than memberCount, and shows (0) while the list is null.
                        Text(stringResource(R.string.add_member), style = MaterialTheme.typography.labelLarge)
                    }

                    // Members header
                    Text(
                        "${stringResource(R.string.group_members_section)} (${members?.size ?: 0})",
                        color = colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 14.sp
                    )

                    // Members list
                    (members ?: emptyList()).forEach { member ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(Shapes.medium)
                                .background(colorScheme.surfaceVariant)
                                .clickable { onMemberClick(member.userId) }
                                .padding(
                                    horizontal = Spacing.cardPaddingHorizontal,
                                    vertical = Spacing.cardPaddingVertical
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Avatar
                            Box(
                                modifier = Modifier
                                    .size(Spacing.avatarSmall)
                                    .clip(Shapes.circle)
                                    .background(colorScheme.primary),
                                contentAlignment = Alignment.Center
                            ) {
                                // The initial is the nickname's first character; both a null and
                                // an empty nickname fall back to '?'.
                                Text(
                                    text = (member.nickname?.firstOrNull() ?: '?').toString(),
                                    style = MaterialTheme.typography.titleMedium,
                                    color = colorScheme.onPrimary
                                )
                            }

                            // Name + role
                            Column(modifier = Modifier.weight(1f)) {
                                // A null nickname shows as an empty line. Tapping the row
                                // elsewhere passes the member's userId to onMemberClick.
                                Text(
                                    member.nickname ?: "",
                                    style = MaterialTheme.typography.titleSmall,
                                    color = colorScheme.onSurface,
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 14.sp
                                )
                                // Only the exact role string "admin" gets the admin label; any
                                // other value, null included, shows as member.
                                Text(
                                    if (member.role == GroupRole.ADMIN) stringResource(R.string.admin_label) else stringResource(R.string.member_label),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp
                                )
                            }

                            // Remove button — phantom confirmation dialog
                            if (isAdmin == true && member.userId != currentUserId) {
                                // Shown to admins only and never on the viewer's own row. Tapping
                                // stores the member in removeMemberTarget, which opens the
                                // confirmation popup instead of removing at once.
                                IconButton(onClick = { removeMemberTarget = member }) {
                                    Icon(
                                        Icons.Default.PersonRemove,
                                        contentDescription = stringResource(R.string.remove_member),
                                        tint = colorScheme.error
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Clear chat, leave and delete actions
        item {
            // Clear chat is offered to everyone. Leave and Delete never both appear: Leave shows
            // when isAdmin is not true, and Delete only when it is.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Clear chat
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(Shapes.medium)
                        .background(colorScheme.surfaceVariant)
                        .clickable { showClearChatConfirm = true }
                        .border(0.5.dp, colorScheme.outline, Shapes.medium)
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("🗑", fontSize = 18.sp)
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        stringResource(R.string.clear_group_chat),
                        color = colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp
                    )
                }

                // Leave group (non-admin; admin uses delete instead)
                if (isAdmin != true) {
                    // Non-admins get Leave in place of Delete; confirming goes through the leave
                    // dialog at the end of the function.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(Shapes.medium)
                            .background(colorScheme.surfaceVariant)
                            .clickable { showLeaveConfirm = true }
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("🚪", fontSize = 18.sp)
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(
                            stringResource(R.string.leave_group),
                            color = colorScheme.error,
                            fontWeight = FontWeight.Medium,
                            fontSize = 14.sp
                        )
                    }
                }

                // Delete group (admin only)
                if (isAdmin == true) {
                    // Admins get Delete in place of Leave; it is the only action row drawn with an
                    // error-coloured border.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(Shapes.medium)
                            .background(colorScheme.surfaceVariant)
                            .clickable { showDeleteConfirm = true }
                            .border(0.5.dp, colorScheme.error, Shapes.medium)
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("❌", fontSize = 18.sp)
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(
                            stringResource(R.string.delete_group),
                            color = colorScheme.error,
                            fontWeight = FontWeight.Bold,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }

        // Group ID (bottom)
        item {
            // Shows a short form of the group ID: the first eight characters, upper-cased and
            // split into blocks of four joined by a colon. An id starting "a1b2c3d4" shows
            // "A1B2:C3D4", a five-character id "abc12" shows "ABC1:2", and a null group shows an
            // empty line.
            Text(
                group?.id?.take(8)?.uppercase()?.chunked(4)?.joinToString(":") ?: "",
                style = MaterialTheme.typography.bodySmall,
                color = colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            )
        }
            }
        }

        // ── Top Haze header ──────────────────────────────────
        PhantomHazeTopBar(
            hazeState = screenHazeState,
            modifier = Modifier.align(Alignment.TopCenter),
            onHeightChanged = { topHeaderHeightDp = it }
        ) {
            // The header reads the protected flag straight from the group, defaulting to true,
            // rather than from the local isProtected. After confirming Open, it changes only once
            // the group flow emits the new value.
            GroupInfoHeader(
                name = group?.name ?: "",
                photoUrl = group?.avatarUri,
                memberCount = memberCount,
                isProtected = group?.isProtected ?: true,
                isDeadDrop = isDeadDrop,
                onBack = onBack
            )
            // Drawn under the header inside the blurred top bar, so it stays fixed while the list
            // scrolls.
            org.evvato.sync.ui.components.GlowDivider()
        }

        // ── Bottom Haze telegraph ────────────────────────────
        // The spacer matches the system navigation bar inset.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .phantomBarHaze(screenHazeState, MaterialTheme.colorScheme),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The bottom bar is this inverted divider above a blank box as tall as the navigation
            // inset. phantomBarHaze blurs both over the list using the same haze state.
            org.evvato.sync.ui.components.GlowDivider(bottomPosition = true)
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.fillMaxWidth().height(navBarBottom)
            )
        }
    }

    // ── Remove member confirmation (phantom dialog) ─
    removeMemberTarget?.let { target ->
        RemoveMemberPopup(
            memberName = target.nickname ?: "",
            onCancel = { removeMemberTarget = null },
            onRemove = {
                removeMemberTarget?.let { viewModel.removeMember(it.userId) }
                removeMemberTarget = null
            }
        )
    }

    // ── Avatar source picker (centered modal) ─
    if (showAvatarSourceMenu) {
        AvatarSourcePickerModal(
            onDismiss = { showAvatarSourceMenu = false },
            onGallery = { galleryLauncher.launch("image/*") },
            onCamera = { showAvatarCamera = true }
        )
    }

    // ── Avatar camera capture ──────────────────────────
    if (showAvatarCamera) {
        // Captures are written to a camera folder in the app's cache directory, with avatar_
        // passed as the filename prefix. On a result the flag is cleared first, so the capture UI
        // is gone before decoding starts.
        CameraCapture(
            onDismiss = { showAvatarCamera = false },
            outputDir = File(context.cacheDir, "camera"),
            filePrefix = "avatar_",
            onPhotoCaptured = { uri ->
                showAvatarCamera = false
                // Same decoder path as the gallery picker, so both
                // flows land in `pendingSource`.
                scope.launch { loadPendingSource(context, uri, pendingSourceState) }
            }
        )
    }

    // ── Group QR popup ────────────────────────────────────
    if (showGroupQr && group != null) {
        // group is a delegated property, so Kotlin cannot smart-cast it after the null check; the
        // !! calls rely on that check having just passed. The QR payload is QrProtocol.encodeGroup
        // of the group's id and name.
        QrDisplayDialog(
            title = stringResource(R.string.qr_group_code),
            data = QrProtocol.encodeGroup(group!!.id, group!!.name),
            subtitle = group!!.name,
            onDismiss = { showGroupQr = false }
        )
    }

    // ── Leave group confirm ────────────────────────────────
    if (showLeaveConfirm) {
        // The flag is cleared only inside the callback given to leaveGroup, so the dialog stays up
        // until the view model calls it, and only then does the screen go back through onBack.
        DeleteConfirmationDialog(
            title = stringResource(R.string.leave_group),
            body = stringResource(R.string.leave_group_confirm),
            onConfirm = {
                viewModel.leaveGroup {
                    showLeaveConfirm = false
                    onBack()
                }
            },
            onDismiss = { showLeaveConfirm = false }
        )
    }

    // ── Delete group confirm (admin) ──────────────────────
    if (showDeleteConfirm) {
        // Same pattern as leaving: the dialog closes and onBack runs only when deleteGroup calls
        // back.
        DeleteConfirmationDialog(
            title = stringResource(R.string.delete_group),
            body = stringResource(R.string.delete_group_confirm),
            onConfirm = {
                viewModel.deleteGroup {
                    showDeleteConfirm = false
                    onBack()
                }
            },
            onDismiss = { showDeleteConfirm = false }
        )
    }

    // ── Clear chat confirm ───────────────────────────────
    if (showClearChatConfirm) {
        // Unlike leave and delete, this dialog closes right after clearChat is called, without
        // waiting for a callback, and the screen stays open.
        DeleteConfirmationDialog(
            title = stringResource(R.string.clear_group_chat),
            body = stringResource(R.string.clear_group_chat_confirm),
            onConfirm = {
                viewModel.clearGroupChat()
                showClearChatConfirm = false
            },
            onDismiss = { showClearChatConfirm = false }
        )
    }
}

/**
 * Shape of the rename text field. It is the same medium shape that the other rows pass in
 * directly.
 */
internal val cardShape = Shapes.medium

/*
 * Draws a group's top header and a muted section label. GroupInfoHeader lays out one row: a back
 * arrow, a 60dp avatar and a weighted text column. It reads everything from its parameters and
 * holds no state of its own. The back arrow only calls onBack, so the caller decides what going
 * back means. The isDeadDrop flag drives three things together: the avatar's deadDrop style, the
 * subtitle text and the subtitle color.
 */
@Composable
private fun GroupInfoHeader(
    name: String,
    photoUrl: String?,
    memberCount: Int,
    isProtected: Boolean,
    isDeadDrop: Boolean,
    onBack: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Spacing.topHeaderHeight)
            .padding(horizontal = Spacing.screenHorizontal),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // hapticClickable comes before padding and size, so the tap area covers the 22dp glyph
        // plus 4dp on each side, 30dp square in all.
        Icon(
            imageVector = PhantomIcons.arrowLeft,
            contentDescription = stringResource(R.string.cd_back),
            tint = colorScheme.onSurface,
            modifier = Modifier
                .hapticClickable { onBack() }
                .padding(4.dp)
                .size(22.dp),
        )
        Spacer(Modifier.width(Spacing.gap8))
        Avatar(
            name = name,
            size = 60.dp,
            photoUrl = photoUrl,
            shielded = isProtected,
            isDeadDrop = isDeadDrop,
        )
        Spacer(Modifier.width(Spacing.gap12))
        // weight(1f) gives this column only the width left after the arrow, spacers and avatar, so
        // a long name is cut off with an ellipsis instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = name,
                color = colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = PhantomTypography.topBarTitle,
            )
            // Dead drops show their type instead of a member count.
            val subtitleColor = if (isDeadDrop) phantom.green else colorScheme.onSurfaceVariant
            // memberCount is passed twice: once to pick the plural form and once as the number
            // formatted into it. For example, 1 selects the singular form and 3 the plural form in
            // English.
            val subtitle = if (isDeadDrop) stringResource(R.string.dead_drop_type) else pluralStringResource(R.plurals.members_count, memberCount, memberCount)
            Text(
                text = subtitle,
                color = subtitleColor,
                maxLines = 1,
                style = PhantomTypography.subtitle,
            )
        }
    }
}

/**
 * Uses the same onSurfaceVariant color as a non-dead-drop subtitle.
 */
@Composable
internal fun SectionLabel(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = PhantomTypography.sectionLabel,
    )
}

/*
 * Builds one member entry from a GroupMember and two caller flags, isMe and isCurrentUserAdmin,
 * which decide the name label, the subtitle and whether a remove action appears. Taps are only
 * reported through the onClick and onRemove callbacks, and the row itself keeps no state.
 */
// Draws one member row of the group info screen: avatar, name, role or presence line,
// and a remove action for admins.
@Composable
internal fun MemberRow(
    member: GroupMember,
    isCurrentUserAdmin: Boolean,
    isMe: Boolean,
    onRemove: () -> Unit,
    onClick: (() -> Unit)? = null,
) {
    // Theme colors are read once here and reused below for the crown tint, the compromised
    // warning, the online subtitle and the remove button.
    val phantom = PhantomTheme.colors
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) Modifier.hapticClickable(onClick = onClick) else Modifier
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            name = member.nickname,
            size = 54.dp,
            isOnline = member.isOnline,
            photoUrl = member.avatarUri,
            userId = member.userId,
            compromised = member.compromised,
        )

        Spacer(Modifier.width(Spacing.gap12))

        // weight(1f) gives the text column all the width left after the avatar, which pushes the
        // remove button to the far end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For the viewer's own row, the nickname is passed into the you_label format
                // string rather than shown on its own.
                Text(
                    text = if (isMe) stringResource(R.string.you_label, member.nickname) else member.nickname,
                    color = colorScheme.onSurface, style = PhantomTypography.uiLabelStrong,
                )
                if (member.role == GroupRole.ADMIN) {
                    Icon(PhantomIcons.crown, stringResource(R.string.admin_label), Modifier.size(14.dp), tint = phantom.orange)
                }
            }
            // A compromised member gets a red warning in place of the whole role and presence
            // line, so presence is never shown for such a member.
            if (member.compromised) {
                Text(stringResource(R.string.compromised_group_member), color = phantom.red, style = PhantomTypography.caption)
            } else {
                val role = if (member.role == GroupRole.ADMIN) stringResource(R.string.admin_label) else stringResource(R.string.member_label)
                val ctx = LocalContext.current
                // Presence is left empty for the viewer's own row, so the subtitle is just the
                // role, for example "Member". For an online admin, it becomes the role, a
                // separator and the presence text.
                val presence = if (isMe) "" else PresenceFormatter.format(ctx, member.isOnline, member.lastSeen)
                val sub = if (presence.isNotEmpty()) "$role · $presence" else role
                // The whole subtitle turns green when the member is online, including the role
                // text.
                Text(
                    text = sub,
                    color = if (member.isOnline) phantom.green else colorScheme.onSurfaceVariant,
                    style = PhantomTypography.subtitle,
                )
            }
        }

        // The remove action appears only when the viewer is an admin, the row is not their own and
        // the member is not an admin, so this row never offers to remove an admin.
        if (isCurrentUserAdmin && !isMe && member.role != GroupRole.ADMIN) {
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .phantomCard(
                        shape = Shapes.button,
                        borderWidth = 2.dp,
                        borderColor = phantom.red.withHexAlpha(96),
                    )
                    .hapticClickable(onClick = onRemove)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(stringResource(R.string.remove_member), color = phantom.red, style = PhantomTypography.actionButton)
            }
        }
    }
}

/*
 * Draws a confirmation popup for removing a group member: a dimmed full-screen layer with a
 * centred card holding a cancel row and a destructive remove row. The caller decides when the
 * popup shows and responds through the two callbacks. Tapping the dimmed area or the cancel row
 * calls onCancel, and only the remove row calls onRemove. Colours come from the Material scheme,
 * plus the app's own palette for the red accent.
 */
// Popup shown before a member is removed, offering cancel and remove actions.
@Composable
private fun RemoveMemberPopup(
    memberName: String,
    onCancel: () -> Unit,
    onRemove: () -> Unit,
) {
    // Material roles supply the neutral surface, outline and primary tint. The app palette
    // supplies the red used only for the remove action.
    val colors = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors

    // Covers the screen behind the card with the background colour at 35% alpha, and any tap on
    // that scrim counts as cancelling.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.background.copy(alpha = 0.35f))
                .hapticClickable { onCancel() },
        contentAlignment = Alignment.Center,
    ) {
        // The card is fixed at 260 dp wide. Clipping before the background makes the fill follow
        // the rounded large shape, and the border reuses that shape so the outline matches the
        // corners.
        Column(
            modifier =
                Modifier
                    .width(260.dp)
                    .clip(Shapes.large)
                    .background(colors.surfaceContainer)
                    .border(1.dp, colors.outlineVariant, Shapes.large)
                    .clickable(enabled = false) {},
        ) {
            // Cancel
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .hapticClickable { onCancel() }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the text beside it already labels
                // the row. The row's click handler comes before its padding, so the whole padded
                // area responds to taps.
                Icon(
                    imageVector = PhantomIcons.x,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.iconSmall),
                    tint = colors.primary,
                )
                Spacer(Modifier.width(Spacing.gap12))
                Text(
                    text = stringResource(R.string.contact_cancel),
                    color = colors.onSurface,
                    style = PhantomTypography.subtitle,
                )
            }

            // A 1 dp line in the outline colour runs the full card width and separates the two
            // actions.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.outlineVariant),
            )

            // Remove
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .hapticClickable { onRemove() }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both the icon and the label are tinted red, which sets the destructive action
                // apart from the primary-tinted cancel row.
                Icon(
                    imageVector = PhantomIcons.trash2,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.iconSmall),
                    tint = phantom.red,
                )
                Spacer(Modifier.width(Spacing.gap12))
                Text(
                    text = stringResource(R.string.remove_member),
                    color = phantom.red,
                    style = PhantomTypography.subtitle,
                )
            }
        }
    }
}
