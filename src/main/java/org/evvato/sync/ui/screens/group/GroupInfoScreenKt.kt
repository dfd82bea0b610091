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
package org.evvato.sync.ui.screens.group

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
import java.io.File
import kotlinx.coroutines.launch
import org.evvato.sync.R
import org.evvato.sync.data.model.GroupMember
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
    val group by viewModel.group.collectAsState()
    // May be null before it loads; the member section below treats null as an empty list and
    // counts it as 0.
    val members by viewModel.members.collectAsState()
    // Kept apart from the members list: it drives the plural subtitle and the header's count,
    // while the member section counts the list itself.
    val memberCount by viewModel.memberCount.collectAsState()
    // Gates the avatar picker, the rename field, the toggle's admin flag, the remove buttons and
    // the choice between Leave and Delete.
    val isAdmin by viewModel.isCurrentUserAdmin.collectAsState()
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
    var isProtected by remember(group?.isProtected) { mutableStateOf(group?.isProtected ?: true) }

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
    var pendingSource by remember { mutableStateOf<android.graphics.Bitmap?>(null) }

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
            scope.launch { loadSourceFromUri(context, it, onResult = { bmp -> pendingSource = bmp }) }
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
    var showMakeOpenConfirm by remember { mutableStateOf(false) }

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
                    GroupAvatar(
                        name = group?.name ?: "",
                        avatarUri = group?.avatarUri,
                        size = Spacing.avatarMedium,
                        borderWidth = 0.5.dp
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
                                viewModel.updateGroupName(editName.trim())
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
                // The context is read here during composition because the onTooltip callback runs
                // outside composition and cannot read LocalContext.
                val toastContext = LocalContext.current
                // The row speaks of "hidden" where this screen speaks of "protected": isHidden
                // mirrors isProtected, and the admin flag is passed on for the row to use.
                HiddenToggleRow(
                    isHidden = isProtected,
                    isAdmin = isAdmin,
                    phantom = phantom,
                    colorScheme = colorScheme,
                    onToggle = { newHidden ->
                        if (!newHidden) {
                            // Going open — destructive: drops every
                            // member. Ask first.
                            showMakeOpenConfirm = true
                        } else {
                            // Switching back to protected sets the local flag in one tap, with no
                            // dialog in this direction.
                            isProtected = true
                        }
                    },
                    onTooltip = {
                        android.widget.Toast.makeText(
                            toastContext,
                            toastContext.getString(R.string.group_open_info),
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    }
                )

                // ── Make-group-Open confirm (hidden → open) ──────────
                if (showMakeOpenConfirm) {
                    // Confirming calls makeGroupOpen, flips the local flag to open so the row and
                    // icon update before any new emission, and closes the dialog. Dismissing
                    // leaves the group protected.
                    DeleteConfirmationDialog(
                        title = stringResource(R.string.make_group_open_title),
                        body = stringResource(R.string.make_group_open_body),
                        onConfirm = {
                            viewModel.makeGroupOpen()
                            isProtected = false
                            showMakeOpenConfirm = false
                        },
                        onDismiss = { showMakeOpenConfirm = false }
                    )
                }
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
                    DropInternetShareRow(
                        viewModel = viewModel,
                        group = group,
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
                                    if (member.role == "admin") stringResource(R.string.admin_label) else stringResource(R.string.member_label),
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
                avatarUri = group?.avatarUri,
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
            nickname = target.nickname ?: "",
            onDismiss = { removeMemberTarget = null },
            onConfirm = {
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
                scope.launch { loadSourceFromUri(context, uri, onResult = { bmp -> pendingSource = bmp }) }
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
                viewModel.clearChat()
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
private val cardShape = Shapes.medium
