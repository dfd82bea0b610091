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
import org.evvato.sync.ui.components.EditorOutputCap
import org.evvato.sync.ui.components.capBitmap
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import java.io.File
import org.evvato.sync.R
import org.evvato.sync.ui.components.AvatarSourcePickerModal
import org.evvato.sync.ui.components.CameraCapture
import org.evvato.sync.ui.components.EditorMode
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.components.PhantomCropperDialog
import org.evvato.sync.ui.components.PhantomHazeTopBar
import org.evvato.sync.ui.components.PhantomModal
import org.evvato.sync.ui.components.ScrollToBottomFab
import org.evvato.sync.ui.components.TopBar
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomBarHaze
import org.evvato.sync.ui.theme.phantomCard
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.withHexAlpha
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.components.AvatarEditBadge
import androidx.compose.ui.unit.sp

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
    val capped = capBitmap(bitmap, EditorOutputCap.AVATAR_MAX_DIM)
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
    scope.launch { loadGallerySource(context, uri, pendingSourceDelegate) }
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
    pendingAvatarUriDelegate: androidx.compose.runtime.State<String?>,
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
        GroupCreateScreenItem(
            colorScheme = colorScheme,
            groupName = groupNameDelegate,
            pendingAvatarUri = pendingAvatarUriDelegate,
            isProtected = isProtectedDelegate,
            isDeadDrop = isDeadDropDelegate,
            showAvatarSourceMenu = showAvatarSourceMenuDelegate
        )(this)
    }

    // ── Group Name Field ──────────────────────────────────────────────────
    item {
        GroupCreateNameField(
            viewModel = viewModel,
            groupName = groupNameDelegate
        )(this)
    }

    // ── Protected Mode Toggle ─────────────────────────────────────────────
    item {
        GroupCreateProtectedToggle(
            viewModel = viewModel,
            isProtected = isProtectedDelegate
        )(this)
    }
    item {
        GroupCreateProtectedInfo(isProtected = isProtectedDelegate)(this)
    }

    // ── Admin-only member add ─────────────────────────────────────────────
    item {
        GroupCreateAdminOnlyToggle(viewModel = viewModel, adminOnlyAdd = adminOnlyAddDelegate)(this)
    }
    item {
        GroupCreateAdminOnlyInfo(adminOnlyAdd = adminOnlyAddDelegate)(this)
    }

    // ── Dead Drop Toggle ──────────────────────────────────────────────────
    item {
        with(DeadDropRowItem(
            phantom = phantom,
            colorScheme = colorScheme,
            viewModel = viewModel,
            isDeadDrop = isDeadDropDelegate,
            showDeadDropInfo = showDeadDropInfoDelegate
        )) { invoke() }
    }
    // The expiry info row exists only while dead drop is on; its state is read while the list is
    // built, so toggling it adds or removes the item rather than hiding it.
    if (readIsDeadDrop(isDeadDropDelegate)) {
        item { InfoText(stringResource(R.string.dead_drop_hint)) }
    }

    // ── Selected chips + contact list (multi) ─────────────────────────────
    item {
        with(SelectedMembersHeader(selectedContacts = selectedContactsDelegate)) { invoke() }
    }

    // Each contact row is keyed by userId so selection rows keep their identity when the filter
    // changes; userId must not repeat within filteredContacts, because lazy list keys have to be
    // unique.
    items(filteredContacts.size, key = { filteredContacts[it].userId }) { idx ->
        ContactListItem(
            items = filteredContacts,
            selectedContacts = selectedContactsDelegate,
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
            GroupCreateErrorText(
                phantom = phantom,
                error = errorDelegate
            )(this)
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
    // loadPendingSource finishing or failing.
    writeShowAvatarCamera(showAvatarCameraDelegate, false)
    scope.launch { loadPendingSource(context, uri, pendingSourceDelegate) }
}

/*
 * Builds the group creation screen: it reads the group draft from GroupCreateViewModel, shows a
 * contact list under a blurred top bar and a floating create button, and opens modals for avatar
 * source choice, camera capture, cropping and a dead drop explanation. Avatar images follow one
 * path: a gallery or camera result is turned into a Bitmap and placed in pendingSource, which
 * opens the cropper, and a cropped result goes to saveCroppedAvatar. The measured heights of the
 * top and bottom bars feed back into the list's content padding and the FAB offset, so the list
 * scrolls fully underneath both overlays.
 */
/**
 * Stateless toward its caller apart from two callbacks: onBack is passed to the top bar, and
 * onCreated is handed to viewModel.createGroup, which decides when to call it with a String.
 */
@Composable
fun GroupCreateScreen(
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    viewModel: GroupCreateViewModel = hiltViewModel()
) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors

    // Each collectAsState triggers recomposition whenever the matching view model flow emits, so
    // the view model stays the single owner of the draft.
    val contacts by viewModel.contacts.collectAsState()
    val groupName = viewModel.groupName.collectAsState()
    val selectedContacts = viewModel.selectedContacts.collectAsState()
    val isProtected = viewModel.isProtected.collectAsState()
    val adminOnlyAdd = viewModel.adminOnlyAdd.collectAsState()
    val isDeadDrop = viewModel.isDeadDrop.collectAsState()
    val isCreating by viewModel.isCreating.collectAsState()
    val error = viewModel.error.collectAsState()
    // Kept as a MutableState object rather than read through a delegate so that groupContent
    // can set it from inside the list and the modal near the end can read and reset it.
    var showDeadDropInfo = remember { mutableStateOf(false) }
    val searchQuery by remember { mutableStateOf("") }

    val hazeState = rememberHazeState()

    // Both heights start at zero and only become correct after the first layout pass reports the
    // bars' sizes, so the first frame may briefly place content under the bars.
    var topBarHeightDp by remember { mutableStateOf(0.dp) }
    var bottomBarHeightDp by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current

    val listState = rememberLazyListState()

    // Recomputed only when contacts or searchQuery change; a blank query keeps the whole list,
    // otherwise alias wins over nickname, a contact with neither is dropped, and for example the
    // query "an" keeps alias "Anna" ignoring case.
    val filteredContacts = remember(contacts, searchQuery) {
        if (searchQuery.isBlank()) contacts
        else contacts.filter {
            val displayName = it.alias ?: it.nickname
            displayName?.contains(searchQuery, ignoreCase = true) == true
        }
    }

    // A name of only spaces counts as blank, so "  " with three selected contacts still keeps the
    // button disabled.
    val canCreate = groupName.value.isNotBlank() && selectedContacts.value.isNotEmpty()
    val pendingAvatarUri = viewModel.pendingAvatarUri.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // A non-null bitmap here is what opens the cropper; gallery and camera handlers fill it and
    // the cropper's onDone clears it.
    val pendingSource = remember { mutableStateOf<Bitmap?>(null) }
    val showAvatarSourceMenu = remember { mutableStateOf(false) }
    val showAvatarCamera = remember { mutableStateOf(false) }

    // pendingSource is reset before saving, so the dialog closes both on cancel, when cropped is
    // null, and on success.
    pendingSource.value?.let { source ->
        PhantomCropperDialog(
            sourceBitmap = source,
            mode = EditorMode.AVATAR,
            onResult = { cropped ->
                pendingSource.value = null
                if (cropped != null) saveCroppedAvatar(context, viewModel, cropped)
            },
        )
    }

    // GetContent hands back a null Uri when the user cancels; onGalleryResult gets the scope
    // and pendingSource so it can load the image off the composition and then publish the bitmap.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? -> onGalleryResult(scope, context, pendingSource, uri) }

    // Children of this Box draw in order, so the top bar, bottom bar and FAB declared after the
    // list sit on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .hazeSource(hazeState)
        ) {
            // Scrollable contact list — fills the full screen; topBar overlays it
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(
                    start = Spacing.screenHorizontal,
                    top = topBarHeightDp + 8.dp,
                    end = Spacing.screenHorizontal,
                    bottom = bottomBarHeightDp
                )
            ) {
                // Receives the draft state plus the two MutableState toggles, letting list rows
                // open the avatar source menu and the dead drop info.
                groupContent(
                    filteredContacts, colorScheme, groupName, pendingAvatarUri, isProtected,
                    isDeadDrop, showAvatarSourceMenu, viewModel, adminOnlyAdd, phantom,
                    showDeadDropInfo, selectedContacts, error
                )
            }
        }

        // Top bar — floats over the list with haze blur; positioned above content
        PhantomHazeTopBar(
            hazeState,
            modifier = Modifier.align(Alignment.TopCenter),
            onHeightChanged = { h -> topBarHeightDp = h },
        ) {
            // The top bar's measured height, reported via onHeightMeasured, becomes the list's top
            // padding plus 8.dp.
            TopBar(
                title = stringResource(R.string.create_group_title),
                onBack = onBack
            )
            GlowDivider()
        }

        // Bottom bar — aligned to bottom, floats above the list
        val navBarBottom = WindowInsets.navigationBars
            .asPaddingValues().calculateBottomPadding()

        // onSizeChanged gives pixels; converting with density yields dp for the list's bottom
        // padding and the FAB offset, for example 300px at density 2.5 becomes 120.dp.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .onSizeChanged { size -> bottomBarHeightDp = with(density) { size.height.toDp() } }
        ) {
            // Create group button
            GlassCreateButton(
                isValid = canCreate,
                isCreating = isCreating,
                isDeadDrop = isDeadDrop.value,
                onClick = { viewModel.createGroup(onCreated) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.screenHorizontal)
                    .onGloballyPositioned { coords ->
                        val top = coords.positionInWindow().y
                        val h = coords.size.height
                        // Logs the button's window position on each global layout under the GCDBG
                        // tag.
                        Log.d("GCDBG", "button: top=${top}px h=${h}px bottom=${top + h}px")
                    }
            )

            // Gap between the button and the haze bar, counted in bottomBarHeightDp because it
            // sits inside the measured Column.
            Spacer(Modifier.height(12.dp))

            // Bottom solid bar
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .phantomBarHaze(hazeState, MaterialTheme.colorScheme)
                    .onGloballyPositioned { coords ->
                        val top = coords.positionInWindow().y
                        val h = coords.size.height
                        Log.d("GCDBG", "haze: top=${top}px h=${h}px bottom=${top + h}px")
                    }
            ) {
                GlowDivider(bottomPosition = true)
                // Sized to the navigation bar inset so the haze strip reaches behind the system
                // navigation bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(navBarBottom)
                )
            }
        }

        // Scroll-to-bottom FAB
        val isAtBottom by remember(listState) {
            // Returns true when nothing is visible, as with an empty list; with 20 items and last
            // visible index 19 it is true, and with last visible index 12 it is false.
            derivedStateOf {
                val info = listState.layoutInfo
                info.visibleItemsInfo.lastOrNull()?.index
                    ?.let { it >= info.totalItemsCount - 1 } ?: true
            }
        }
        // Shown only while the list is not at its end, and lifted by bottomBarHeightDp plus gap16
        // so it stays above the create button.
        ScrollToBottomFab(
            visible = !isAtBottom,
            0,
            onClick = { scope.launch { scrollToLastItem(listState) } },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = Spacing.gap16, bottom = bottomBarHeightDp + Spacing.gap16)
        )
    }

    // The modal and both close paths, dismissal and the Close box, write false into the same
    // showDeadDropInfo state that the list sets to true.
    if (showDeadDropInfo.value) {
        PhantomModal(onDismissRequest = { showDeadDropInfo.value = false }) {
            Icon(
                PhantomIcons.hatGlasses, null, Modifier.size(32.dp), phantom.green
            )
            Spacer(Modifier.height(Spacing.gap12))
            Text(
                text = stringResource(R.string.dead_drop),
                color = colorScheme.onSurface,
                style = PhantomTypography.bodyText.copy(fontWeight = FontWeight.SemiBold)
            )
            Spacer(Modifier.height(Spacing.gap8))
            Text(
                text = stringResource(R.string.dead_drop_tooltip),
                color = colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = PhantomTypography.uiLabel
            )
            Spacer(Modifier.height(Spacing.gap16))
            // A full width card acting as the close button, with haptic feedback on tap.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .phantomCard(borderWidth = 2.dp)
                    .hapticClickable { showDeadDropInfo.value = false }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.btn_close),
                    color = colorScheme.onSurface,
                    style = PhantomTypography.uiLabelStrong
                )
            }
        }
    }

    // Gallery launches GetContent filtered to any image MIME type, while camera only raises the
    // flag that shows CameraCapture below.
    if (showAvatarSourceMenu.value) {
        AvatarSourcePickerModal(
            onDismiss = { showAvatarSourceMenu.value = false },
            onGallery = { galleryLauncher.launch("image/*") },
            onCamera = { showAvatarCamera.value = true },
        )
    }

    if (showAvatarCamera.value) {
        // Photos are written under a camera folder in the app cache directory, with names starting
        // with group_avatar_.
        val cameraCacheDir = File(context.cacheDir, "camera")
        // onCameraResult receives showAvatarCamera so it can close the capture screen, and
        // pendingSource so the captured image flows into the same cropper path as gallery picks.
        CameraCapture(
            outputDir = cameraCacheDir,
            filePrefix = "group_avatar_",
            onPhotoCaptured = { uri -> onCameraResult(scope, showAvatarCamera, context, pendingSource, uri) },
            onDismiss = { showAvatarCamera.value = false },
        )
    }
}

/*
 * Provides two small Compose pieces: a stateless toggle chip showing an icon and a label, and a
 * centered line of muted text. The toggle does not hold its own state. The caller passes isActive
 * and flips it from onClick. That one flag picks both the border color and the color of the icon
 * and text.
 */
/**
 * Only the look changes with isActive: the height, shape and background stay the same in both
 * states.
 */
@Composable
private fun ToggleButton(
    icon: ImageVector,
    label: String,
    isActive: Boolean,
    activeColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = Shapes.medium
    val bgColor = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.7f)
    // When active, the border is activeColor adjusted by withHexAlpha(96), while the content uses
    // activeColor unchanged. When inactive, both fall back to theme colors.
    val borderColor = if (isActive) activeColor.withHexAlpha(96) else MaterialTheme.colorScheme.outlineVariant
    val contentColor = if (isActive) activeColor else MaterialTheme.colorScheme.onSurfaceVariant

    Row(
        modifier = modifier
            .height(48.dp)
            .clip(shape)
            .background(bgColor, shape)
            .border(2.dp, borderColor, shape)
            .hapticClickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the Text next to it already names the control.
        Icon(icon, null, Modifier.size(Spacing.iconSmall), tint = contentColor)
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            color = contentColor,
            style = PhantomTypography.caption.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

@Composable
internal fun InfoText(text: String) {
    // fillMaxWidth lets TextAlign.Center center the text across the parent's width rather than
    // within the text's own width.
    Text(
        text = text,
        style = PhantomTypography.tabLabel,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
    )
}

/*
 * Renders a group's name-entry row as a card with a tappable avatar slot next to a single-line
 * name field. The row keeps no state of its own. The caller owns the name and avatar URI, receives
 * edits through onNameChange and taps through onAvatarClick, and the display changes only when new
 * values are passed back in.
 */
@Composable
private fun NameInputRow(
    name: String,
    onNameChange: (String) -> Unit,
    avatarUri: String?,
    onAvatarClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shape = Shapes.medium

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .phantomCard(shape = shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The whole avatar box is clickable, so a tap anywhere on the 60 dp circle reaches
        // onAvatarClick. The badge below calls the same callback.
        Box(modifier = Modifier.hapticClickable(onClick = onAvatarClick)) {
            if (avatarUri != null) {
                // A non-null URI selects the real avatar. The blank-name fallback passes "?", so a
                // name of "" or "   " still gives Avatar non-blank text.
                Avatar(
                    name = name.ifBlank { "?" },
                    size = 60.dp,
                    photoUrl = avatarUri,
                )
            } else {
                // Placeholder avatar: gradient circle with a group icon
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(60.dp)
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    colors.primary.copy(alpha = 0.20f),
                                    colors.primary.copy(alpha = 0.09f),
                                ),
                            ),
                            CircleShape,
                        )
                        .border(1.dp, colors.primary.copy(alpha = 0.16f), CircleShape),
                ) {
                    // With a null content description, accessibility services skip this icon. The
                    // edit badge carries the click action instead.
                    Icon(
                        imageVector = PhantomIcons.usersRound,
                        contentDescription = null,
                        modifier = Modifier.size(Spacing.iconLarge),
                        tint = colors.primary,
                    )
                }
            }

            // The badge is declared after the avatar inside the Box, so it draws on top.
            // Bottom-end alignment plus a 2 dp offset pushes it slightly past the circle's corner.
            AvatarEditBadge(
                onClick = onAvatarClick,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 2.dp, y = 2.dp),
            )
        }

        // weight(1f) gives the field all the width left after the 60 dp avatar and the 12 dp
        // spacing.
        BasicTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier.weight(1f),
            textStyle = PhantomTypography.bodyText.copy(
                color = colors.onSurface,
                fontWeight = FontWeight.SemiBold,
            ),
            singleLine = true,
            cursorBrush = SolidColor(colors.primary),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // This uses isEmpty, not isBlank, so a name of only spaces hides the
                    // placeholder even though the avatar fallback above still treats that name as
                    // blank.
                    if (name.isEmpty()) {
                        Text(
                            text = stringResource(R.string.group_name_placeholder),
                            color = colors.onSurfaceVariant,
                            style = PhantomTypography.bodyText.copy(fontWeight = FontWeight.SemiBold),
                        )
                    }
                    // The decoration box must call innerTextField, or the typed text and cursor
                    // never appear. Because it comes after the placeholder, it draws over it.
                    innerTextField()
                }
            },
        )
    }
}

/*
 * Renders the two paired choices used when creating a group: protected versus open, and admin-only
 * versus all-members adding. Each row splits its width evenly between two ToggleButtons. Both
 * buttons in a row read one Boolean and its negation, so exactly one is active at a time. Taps
 * only report the chosen value through onToggle, so the caller owns the state and must pass the
 * new value back before the highlight moves.
 */
@Composable
internal fun TypeToggleRow(isProtected: Boolean, onToggle: (Boolean) -> Unit) {
    val phantom = PhantomTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Keying remember on onToggle reuses the same click lambda across recompositions until the
        // caller supplies a different callback.
        ToggleButton(
            icon = PhantomIcons.shield,
            label = stringResource(R.string.group_protected),
            isActive = isProtected,
            activeColor = phantom.green,
            onClick = remember(onToggle) { { onToggle(true) } },
            modifier = Modifier.weight(1f),
        )
        // Selecting open reports false; tapping an already active button still calls onToggle with
        // the same value.
        ToggleButton(
            icon = PhantomIcons.globe,
            label = stringResource(R.string.group_open),
            isActive = !isProtected,
            activeColor = phantom.orange,
            onClick = remember(onToggle) { { onToggle(false) } },
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
internal fun PolicyToggleRow(adminOnlyAdd: Boolean, onToggle: (Boolean) -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The admin-only choice is tinted green when active, matching the protected choice above.
        ToggleButton(
            icon = PhantomIcons.shieldCheck,
            label = stringResource(R.string.group_admin_only),
            isActive = adminOnlyAdd,
            activeColor = phantom.green,
            onClick = remember(onToggle) { { onToggle(true) } },
            modifier = Modifier.weight(1f),
        )
        // This reports false for the all-members setting and is tinted red rather than orange when
        // active.
        ToggleButton(
            icon = PhantomIcons.users,
            label = stringResource(R.string.group_all_members),
            isActive = !adminOnlyAdd,
            activeColor = phantom.red,
            onClick = remember(onToggle) { { onToggle(false) } },
            modifier = Modifier.weight(1f),
        )
    }
}

/*
 * Draws one tappable contact row for a selection list. The caller owns the selection state: it
 * passes it in as isSelected and gets taps through onClick, so the row keeps no state of its own
 * and redraws whenever isSelected changes.
 */
// A single selectable contact row: avatar, name, and a selection circle
// that shows a check mark when the contact is chosen.
@Composable
internal fun ContactSelectItem(
    contact: Contact,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // The clickable modifier comes before padding, so the padded area also responds to taps and
    // the whole row width acts as the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .hapticClickable(onClick = onClick)
            .padding(
                horizontal = Spacing.listItemHorizontal,
                vertical = Spacing.contactPickerVertical
            ),
        horizontalArrangement = Arrangement.spacedBy(Spacing.gap12),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The display name is alias when non-null and otherwise nickname, the same rule as the
        // text label, so the avatar and label always show the same name.
        Avatar(
            name = contact.alias ?: contact.nickname,
            size = 54.dp,
            isOnline = contact.isOnline,
            photoUrl = contact.avatarUri,
            userId = contact.userId,
            shielded = contact.isShielded,
        )

        // weight(1f) gives the name all width left after the 54dp avatar and 22dp circle, pushing
        // the circle to the row's far edge.
        Text(
            text = contact.alias ?: contact.nickname,
            style = PhantomTypography.nameInList,
            color = cs.onSurface,
            modifier = Modifier.weight(1f),
        )

        // Custom selection indicator
        val ext = PhantomTheme.colors
        // clip comes before background so the fill is circular; unselected adds a 2dp outline over
        // a 70%-alpha fill, while selected uses the solid green fill and then() appends an empty
        // Modifier, leaving the chain unchanged.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(
                    if (isSelected) ext.green
                    else cs.surfaceContainerHigh.copy(alpha = 0.7f)
                )
                .then(
                    if (!isSelected) Modifier.border(2.dp, cs.outlineVariant, CircleShape)
                    else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            if (isSelected) {
                // The 14dp icon is centered in the 22dp circle, leaving 4dp on each side; it has
                // no content description.
                Icon(
                    imageVector = PhantomIcons.check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = cs.onSurface
                )
            }
        }
    }
}

/*
 * Draws the group-creation button as a rounded, tinted box holding an icon and a label. Three
 * flags drive it: isValid picks the primary or neutral color scheme, isCreating dims the content
 * and swaps the label, and isDeadDrop swaps the icon and the default label. Clicks reach onClick
 * only through the enabled state computed from the first two flags.
 */
// Glass-styled button that creates the group; disabled while invalid or while creating.
@Composable
private fun GlassCreateButton(
    isValid: Boolean,
    isCreating: Boolean,
    isDeadDrop: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    val borderWidth = 2.dp
    val borderAlpha = 0.37f

    // A valid form that is already creating still renders with primary colors but is not
    // clickable, which stops a second submission.
    val enabled = isValid && !isCreating
    val shape = Shapes.medium

    // Background and border depend only on isValid, so starting creation keeps the primary tint
    // and only the content alpha changes.
    val bgColor = if (isValid) {
        colorScheme.primary.copy(alpha = 0.12f)
    } else {
        colorScheme.surfaceContainer.copy(alpha = 0.7f)
    }
    val borderColor = if (isValid) {
        colorScheme.primary.copy(alpha = borderAlpha)
    } else {
        colorScheme.outlineVariant
    }
    val contentColor = if (isValid) colorScheme.primary else colorScheme.onSurfaceVariant
    // isCreating is checked first. For example, isValid=true with isCreating=true gives 0.6,
    // isValid=true alone gives 1, and isValid=false gives 0.5 when not creating.
    val contentAlpha = if (isCreating) 0.6f else if (isValid) 1f else 0.5f

    // Padding comes last in the chain, so it insets the row inside the clipped, bordered shape.
    Box(
        modifier = modifier
            .clip(shape)
            .background(bgColor, shape)
            .border(borderWidth, borderColor, shape)
            .hapticClickable(enabled, !enabled, onClick)
            .padding(Spacing.cardPaddingMedium),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = if (isDeadDrop) PhantomIcons.hatGlasses else PhantomIcons.users,
                contentDescription = null,
                modifier = Modifier.size(Spacing.circleButtonIconSmall),
                tint = contentColor.copy(alpha = contentAlpha)
            )
            Spacer(Modifier.width(Spacing.gap8))
            // The label is chosen in priority order: the creating text overrides the dead-drop
            // text, which overrides the normal create text.
            Text(
                text = stringResource(
                    if (isCreating) R.string.group_creating
                    else if (isDeadDrop) R.string.create_dead_drop
                    else R.string.group_create_button
                ),
                color = contentColor.copy(alpha = contentAlpha),
                style = PhantomTypography.bodyText.copy(
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}
