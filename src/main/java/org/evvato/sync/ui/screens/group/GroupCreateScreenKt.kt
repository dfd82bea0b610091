/*
 * Builds the group creation screen: it reads the group draft from GroupCreateViewModel, shows a
 * contact list under a blurred top bar and a floating create button, and opens modals for avatar
 * source choice, camera capture, cropping and a dead drop explanation. Avatar images follow one
 * path: a gallery or camera result is turned into a Bitmap and placed in pendingSource, which
 * opens the cropper, and a cropped result goes to saveCroppedAvatar. The measured heights of the
 * top and bottom bars feed back into the list's content padding and the FAB offset, so the list
 * scrolls fully underneath both overlays.
 */
package org.evvato.sync.ui.screens.group

import android.graphics.Bitmap
import android.net.Uri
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
    val groupName by viewModel.groupName.collectAsState()
    val selectedContacts by viewModel.selectedContacts.collectAsState()
    val isProtected by viewModel.isProtected.collectAsState()
    val adminOnlyAdd by viewModel.adminOnlyAdd.collectAsState()
    val isDeadDrop by viewModel.isDeadDrop.collectAsState()
    val isCreating by viewModel.isCreating.collectAsState()
    val error by viewModel.error.collectAsState()
    // Kept as a MutableState object rather than read through a delegate so that buildContactList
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
    val canCreate = groupName.isNotBlank() && selectedContacts.isNotEmpty()
    val pendingAvatarUri by viewModel.pendingAvatarUri.collectAsState()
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

    // GetContent hands back a null Uri when the user cancels; handleGalleryResult gets the scope
    // and pendingSource so it can load the image off the composition and then publish the bitmap.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? -> handleGalleryResult(scope, context, pendingSource, uri) }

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
                buildContactList(
                    filteredContacts, colorScheme, phantom, viewModel,
                    groupName, isProtected, isDeadDrop, adminOnlyAdd,
                    selectedContacts, error, pendingAvatarUri,
                    showAvatarSourceMenu, showDeadDropInfo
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
                isDeadDrop = isDeadDrop,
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
            onClick = { scrollToBottom(scope, listState) },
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
        // handleCameraResult receives showAvatarCamera so it can close the capture screen, and
        // pendingSource so the captured image flows into the same cropper path as gallery picks.
        CameraCapture(
            outputDir = cameraCacheDir,
            filePrefix = "group_avatar_",
            onPhotoCaptured = { uri -> handleCameraResult(scope, showAvatarCamera, context, pendingSource, uri) },
            onDismiss = { showAvatarCamera.value = false },
        )
    }
}
