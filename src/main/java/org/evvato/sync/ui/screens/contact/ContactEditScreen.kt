/*
 * Shows one contact and lets the user change its alias, avatar, protected/open type and
 * safety-number verification, clear its history or delete it. Contact data, the safety number and
 * the verified flag come from view model flows. Alias text, dialog flags and the pending avatar
 * bitmap live in local Compose state. A new avatar moves through one path: the source picker opens
 * the gallery or the camera, the image is decoded on the IO dispatcher into pendingSource, the
 * cropper dialog appears, and saveCroppedAvatar writes a JPEG and hands its URI to the view model.
 * The scrolling content is the haze source for a blurred top bar and bottom strip drawn over it.
 * The top bar reports its height back into a spacer at the top of the content.
 */
package org.evvato.sync.ui.screens.contact

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.evvato.sync.R
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.inactiveDays
import org.evvato.sync.data.model.isLongAbsence
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.components.AvatarSourcePickerModal
import org.evvato.sync.ui.components.CameraCapture
import org.evvato.sync.ui.components.CtaButton
import org.evvato.sync.ui.components.EditorMode
import org.evvato.sync.ui.components.EditorOutputCap
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.components.PhantomCropperDialog
import org.evvato.sync.ui.components.PhantomHazeTopBar
import org.evvato.sync.ui.components.PhantomInput
import org.evvato.sync.ui.components.PhantomSectionLabel
import org.evvato.sync.ui.components.PhantomToggle
import org.evvato.sync.ui.components.capBitmap
import org.evvato.sync.ui.components.decodeBitmapWithExif
import org.evvato.sync.ui.screens.chat.DeleteConfirmationDialog
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomBarHaze
import org.evvato.sync.ui.theme.phantomCard
import org.evvato.sync.ui.theme.withHexAlpha
import org.evvato.sync.util.PresenceFormatter

/**
 * Shared by the contact-type selector and the safety-number card so both cards use the same medium
 * shape.
 */
private val cardShape = Shapes.medium

/**
 * onBack serves the header back arrow, Cancel and Save. onDeleted is called only after a confirmed
 * delete. By default the view model is resolved through Hilt for the current navigation entry.
 */
@Composable
fun ContactEditScreen(
    onBack: () -> Unit,
    onDeleted: () -> Unit,
    viewModel: ContactEditViewModel = hiltViewModel()
) {
    // Null until the view model emits, so every read below uses safe calls with fallbacks: an
    // empty nickname, not deleted, not online, and shielded defaulting to true.
    val contact by viewModel.contact.collectAsState()

    // Real nickname from the server — always without alias
    val serverNickname = contact?.nickname ?: ""
    // Only an explicit true counts as deleted, so a contact that has not loaded yet is treated as
    // present.
    val isDeleted = contact?.deleted == true
    // Online is forced off for deleted contacts, so a deleted contact never gets the green status
    // even if its isOnline field is still true.
    val isOnline = !isDeleted && contact?.isOnline == true
    contact?.inactiveDays
    // Drives the orange status colour, the avatar's long-absence styling and the "possibly left"
    // warning card.
    val isLongAbsence = contact?.isLongAbsence == true

    // When this is null the whole safety-number section is left out of the layout.
    val safetyNumber by viewModel.safetyNumber.collectAsState()
    // Selects the shield icon, the label, the colours and the toggle position in the safety-number
    // card.
    val isVerified by viewModel.isVerified.collectAsState()

    // Material colours cover the neutral surfaces and text. The Phantom palette supplies the red,
    // green and orange status accents.
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors

    // Alias being edited
    var aliasText by remember(contact?.alias) { mutableStateOf(contact?.alias ?: "") }
    // Confirmation dialogs
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Each flag gates one confirmation dialog. Every dialog's confirm and dismiss lambdas set its
    // flag back to false, which removes the dialog on the next recomposition.
    var showClearHistoryDialog by remember { mutableStateOf(false) }
    // Only the switch from protected to open asks for confirmation. Switching back to protected
    // applies at once.
    var showUnshieldConfirm by remember { mutableStateOf(false) }

    // ── Unified avatar source picker: Camera / Gallery → Cropper → VM ──────
    val context = LocalContext.current
    // Tied to this composition, so decoding coroutines started from picker results are cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // A decoded bitmap waiting to be cropped. Any non-null value shows the cropper dialog, and
    // clearing it hides the dialog.
    var pendingSource by remember { mutableStateOf<Bitmap?>(null) }

    // Copied into a local val because a delegated property cannot be smart-cast to non-null.
    val src = pendingSource
    if (src != null) {
        // pendingSource is cleared before the result is checked, so the cropper closes on both
        // confirm and cancel. A null result means cancel and saves nothing. A non-null result is
        // capped, written to disk and passed to the view model synchronously inside this callback.
        PhantomCropperDialog(
            sourceBitmap = src,
            onResult = { result ->
                pendingSource = null
                if (result != null) saveCroppedAvatar(context, viewModel, result)
            },
            mode = EditorMode.AVATAR
        )
    }

    // GetContent delivers a null uri when the user backs out of the picker. In that case nothing
    // is decoded and the screen stays as it was.
    val galleryPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // Decoding runs on the IO dispatcher. The assignment then happens back on the scope's
            // dispatcher, so the Compose state is written from the coroutine that owns the UI.
            scope.launch {
                // The decode result is assigned as-is. If decoding returns null, pendingSource
                // becomes null and no cropper appears.
                pendingSource = withContext(Dispatchers.IO) {
                    decodeBitmapWithExif(context, uri)
                }
            }
        }
    }

    // Shows the full-screen camera capture composable rendered after the main layout.
    var showCamera      by remember { mutableStateOf(false) }
    // Shows the Camera / Gallery source modal. It is opened by the small camera badge on the
    // avatar.
    var showAvatarSourceMenu by remember { mutableStateOf(false) }

    // ── Haze top header ─────────────────────────────────────────────
    val screenHazeState: HazeState = rememberHazeState()
    // Holds the measured top bar height. It starts at 0.dp, so until the first measurement arrives
    // the content begins at the very top, under the bar.
    val topHeaderHeightDp = remember { mutableStateOf(0.dp) }
    // Bottom navigation-bar inset. It sizes both the final spacer in the scrolling content and the
    // blurred strip at the bottom, so the last button can scroll clear of that strip.
    val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Three stacked layers: the scrolling content, the top bar aligned to the top and the bottom
    // strip aligned to the bottom. Later children draw over earlier ones, so both bars sit above
    // the content.
    Box(Modifier.fillMaxSize()) {
    // Marks this column as the content that the haze top bar and bottom strip blur behind
    // themselves.
    Column(
        Modifier
            .fillMaxSize()
            .hazeSource(state = screenHazeState)
    ) {
    // Padding comes after verticalScroll, so the horizontal inset applies to the scrolled content
    // rather than to the viewport.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.screenHorizontal),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Reserve space behind the top bar.
        Spacer(Modifier.height(topHeaderHeightDp.value))

        // ── Avatar with camera replace icon ──────────────────────────────────
        Box(
            contentAlignment = Alignment.BottomEnd
        ) {
            // The name follows the alias being typed and falls back to the server nickname while
            // the field is blank. The shielded style defaults to true before the contact loads.
            Avatar(
                name = aliasText.ifBlank { serverNickname },
                size = 120.dp,
                photoUrl = contact?.avatarUri,
                userId = viewModel.contactId,
                shielded = contact?.isShielded ?: true,
                deleted = isDeleted,
                longAbsence = isLongAbsence
            )
            // Camera-icon button (replace photo)
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(colorScheme.background)
                    .border(2.dp, colorScheme.primary, CircleShape)
                    .hapticClickable { showAvatarSourceMenu = true },
                contentAlignment = Alignment.Center
            ) {
                // The camera badge sits at the bottom-end corner of the 120dp avatar. Tapping it
                // only opens the source menu; it never picks an image directly.
                Icon(
                    imageVector = PhantomIcons.Camera,
                    contentDescription = stringResource(R.string.cd_camera),
                    modifier = Modifier.size(Spacing.iconSmall),
                    tint = colorScheme.primary
                )
            }
        }

        Spacer(Modifier.height(Spacing.gap12))

        // ── Status line with colored dot ──────────────────────────────────
        val statusDotColor = when {
            // Branch order decides the colour. Deleted wins over everything, then online, then
            // long absence. For example, a deleted contact that is also long absent shows red.
            isDeleted    -> phantom.red
            isOnline     -> phantom.green
            isLongAbsence -> phantom.orange
            else         -> colorScheme.onSurfaceVariant
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val ctxPresence = LocalContext.current
            // The formatter gets the already-masked online flag and the nullable last-seen value.
            // Its output is used unless the contact is deleted.
            val formatted = PresenceFormatter.format(ctxPresence, isOnline, contact?.lastSeen)
            // An empty formatter result falls back to the generic "recently" text, so this status
            // line is never blank. The header's presence line, by contrast, is simply hidden when
            // empty.
            val statusText = when {
                isDeleted -> stringResource(R.string.deleted_presence)
                formatted.isNotEmpty() -> formatted
                else -> stringResource(R.string.contact_was_recently)
            }
            // An 8dp dot in the same colour as the status text next to it.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(statusDotColor)
            )
            Text(
                text = statusText,
                color = statusDotColor,
                style = PhantomTypography.subtitle
            )
        }

        Spacer(Modifier.height(24.dp))

        // ── Alias ──────────────────────────────────
        Column(modifier = Modifier.fillMaxWidth()) {
                PhantomSectionLabel(stringResource(R.string.contact_alias_label))
                Spacer(Modifier.height(8.dp))
                // aliasText is remembered with contact.alias as its key, so a new alias from the
                // view model re-seeds the field and drops unsaved typing. An edit that would
                // exceed 64 characters is rejected whole; pasting 70 characters, for example,
                // leaves the old text unchanged. isValid is true only for non-blank text that
                // differs from the server nickname.
                PhantomInput(
                    value = aliasText,
                    onValueChange = { if (it.length <= 64) aliasText = it },
                    placeholder = serverNickname,
                    isValid = aliasText.isNotBlank() && aliasText != serverNickname
                )
                // Shows the server nickname under the field, so the real name stays visible while
                // an alias overrides it.
                Spacer(Modifier.height(6.dp))
                // Server name as a ghost reference
                Text(
                    text = stringResource(R.string.contact_server_name, serverNickname),
                    color = colorScheme.onSurfaceVariant,
                    style = PhantomTypography.subtitle
                )
        }

            // ── LONG ABSENCE warning ───────────────────────
            if (isLongAbsence && !isDeleted) {
                // Requires the contact not to be deleted, so at most one of the long-absence and
                // deleted cards is ever shown.
                Spacer(Modifier.height(Spacing.gap16))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(Shapes.medium)
                        .background(phantom.orangeDim)
                        .border(
                            1.dp,
                            phantom.orange.withHexAlpha(96),
                            Shapes.medium
                        )
                        .padding(Spacing.cardPaddingMedium),
                    verticalAlignment = Alignment.Top
                ) {
                    Icon(
                        imageVector = PhantomIcons.AlertTriangle,
                        contentDescription = null,
                        modifier = Modifier.size(Spacing.circleButtonIconSmall),
                        tint = phantom.orange
                    )
                    Spacer(Modifier.width(10.dp))
                    // Weight 1f gives the title and body the width left after the icon and spacer,
                    // so long text wraps instead of pushing the icon out.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.contact_possibly_left_title),
                            color = phantom.orange,
                            style = PhantomTypography.uiLabelStrong
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = stringResource(R.string.contact_possibly_left_body),
                            color = colorScheme.onSurfaceVariant,
                            lineHeight = 16.sp,
                            style = PhantomTypography.caption
                        )
                    }
                }
            }

            // ── DELETED warning ───────────────────────────────
            if (isDeleted) {
                // Shown for any deleted contact, including one that is also long absent, because
                // the long-absence card above is suppressed in that case.
                Spacer(Modifier.height(Spacing.gap16))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(Shapes.medium)
                        .background(phantom.redDim)
                        .border(
                            1.dp,
                            phantom.red.withHexAlpha(96),
                            Shapes.medium
                        )
                        .padding(Spacing.cardPaddingMedium),
                    verticalAlignment = Alignment.Top
                ) {
                    Icon(
                        imageVector = PhantomIcons.AlertTriangle,
                        contentDescription = null,
                        modifier = Modifier.size(Spacing.circleButtonIconSmall),
                        tint = phantom.red
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.contact_deleted_card_title),
                            color = phantom.red,
                            style = PhantomTypography.uiLabelStrong
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = stringResource(R.string.contact_deleted_card_body),
                            color = colorScheme.onSurfaceVariant,
                            lineHeight = 16.sp,
                            style = PhantomTypography.caption
                        )
                    }
                }
            }

            // ── Contact type: protected / open ────
            Spacer(Modifier.height(Spacing.gap20))
            // Defaults to protected while the contact is null, so the selector renders the
            // protected segment as active before data arrives.
            val isShielded = contact?.isShielded ?: true
            PhantomSectionLabel(
                stringResource(R.string.contact_type_section),
                Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, bottom = 6.dp)
            )
            // A two-segment selector with equal weights. The active segment gets a 2dp coloured
            // border and semibold text, and the inactive one gets a 0dp transparent border and the
            // muted colour.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .phantomCard(cardShape)
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                val protectedBorderColor = if (isShielded) phantom.green else Color.Transparent
                val protectedContentColor = if (isShielded) phantom.green else colorScheme.onSurfaceVariant
                val protectedWeight = if (isShielded) FontWeight.SemiBold else FontWeight.Normal
                // Tapping protected calls setShielded(true) only when the contact is currently
                // open. Tapping the already-active segment does nothing.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(Shapes.buttonNested)
                        .background(colorScheme.surfaceContainer.copy(alpha = 0.7f))
                        .border(if (isShielded) 2.dp else 0.dp, protectedBorderColor, Shapes.buttonNested)
                        .hapticClickable { if (!isShielded) viewModel.setShielded(true) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = PhantomIcons.Shield,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = protectedContentColor
                        )
                        Text(
                            text = stringResource(R.string.contact_protected),
                            color = protectedContentColor,
                            style = PhantomTypography.actionButton.copy(fontWeight = protectedWeight)
                        )
                    }
                }

                val openBorderColor = if (!isShielded) phantom.orange else Color.Transparent
                val openContentColor = if (!isShielded) phantom.orange else colorScheme.onSurfaceVariant
                val openWeight = if (!isShielded) FontWeight.SemiBold else FontWeight.Normal
                // Tapping open never changes the type directly. When the contact is protected it
                // raises the confirmation dialog, and when it is already open the tap does
                // nothing.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(Shapes.buttonNested)
                        .background(colorScheme.surfaceContainer.copy(alpha = 0.7f))
                        .border(if (!isShielded) 2.dp else 0.dp, openBorderColor, Shapes.buttonNested)
                        .hapticClickable { if (isShielded) showUnshieldConfirm = true }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = PhantomIcons.Globe,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = openContentColor
                        )
                        Text(
                            text = stringResource(R.string.contact_open),
                            color = openContentColor,
                            style = PhantomTypography.actionButton.copy(fontWeight = openWeight)
                        )
                    }
                }
            }

            // Arguments are positional: title, confirm action, dismiss action, body,
            // confirm-button label and a final flag. Confirm sends setShielded(false) first and
            // then closes the dialog.
            if (showUnshieldConfirm) {
                DeleteConfirmationDialog(
                    stringResource(R.string.unshield_contact_title),
                    {
                        viewModel.setShielded(false)
                        showUnshieldConfirm = false
                    },
                    { showUnshieldConfirm = false },
                    stringResource(R.string.unshield_contact_body),
                    stringResource(R.string.unshield_action),
                    false
                )
            }

            // The hint below the selector follows the current type, so it switches as soon as the
            // view model emits the new shielded value.
            Spacer(Modifier.height(6.dp))
            Text(
                text = if (isShielded) {
                    stringResource(R.string.contact_protected_hint)
                } else {
                    stringResource(R.string.contact_open_hint)
                },
                modifier = Modifier.padding(start = 4.dp),
                color = colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                lineHeight = 14.sp,
                style = PhantomTypography.caption
            )

            // ── Safety Number section ─────────────────────────────────────────────
            if (safetyNumber != null) {
                // Inside this branch safetyNumber is non-null; the empty-string fallback in the
                // text below only satisfies the nullable type of the delegated property.
                Spacer(Modifier.height(Spacing.gap20))
                PhantomSectionLabel(
                    stringResource(R.string.safety_number_title),
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 4.dp, bottom = 6.dp)
                )

                // A card holding the centred monospace number, the verification row and an
                // explanatory hint.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .phantomCard(cardShape)
                        .padding(Spacing.gap16),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Large centered digit display
                    Text(
                        text = safetyNumber ?: "",
                        modifier = Modifier.fillMaxWidth(),
                        color = colorScheme.onSurface,
                        letterSpacing = 1.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 22.sp,
                        style = PhantomTypography.mono.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    )

                    // Separates the number from the verification row.
                    Spacer(Modifier.height(Spacing.gap12))

                    // Verification status row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The left side of a SpaceBetween row, which pushes the toggle to the far
                        // right edge of the card.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Icon(
                                imageVector = if (isVerified) PhantomIcons.ShieldCheck else PhantomIcons.Shield,
                                contentDescription = null,
                                modifier = Modifier.size(Spacing.iconSmall),
                                tint = if (isVerified) phantom.green else colorScheme.onSurfaceVariant
                            )
                            Text(
                                text = if (isVerified) {
                                    stringResource(R.string.safety_verified)
                                } else {
                                    stringResource(R.string.safety_not_verified)
                                },
                                color = if (isVerified) phantom.green else colorScheme.onSurfaceVariant,
                                style = PhantomTypography.subtitle.copy(fontWeight = FontWeight.SemiBold)
                            )
                        }
                        // The toggle does not hold its own state. It asks the view model to flip
                        // verification, and the new position appears only when isVerified emits
                        // again.
                        PhantomToggle(isVerified, { viewModel.toggleVerified() })
                    }

                    Spacer(Modifier.height(Spacing.gap8))

                    // A muted, smaller explanatory line under the verification row.
                    Text(
                        text = stringResource(R.string.safety_number_hint),
                        color = colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                        lineHeight = 14.sp,
                        style = PhantomTypography.tabLabel
                    )
                }
            }

            // Gap before the Save and Cancel buttons.
            Spacer(Modifier.height(24.dp))

            // ══ Save / Cancel ══
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Spacing.modalButtonGap)
            ) {
                // Save passes the raw aliasText regardless of the isValid flag shown on the input,
                // then navigates back immediately without waiting for the save to finish.
                CtaButton(
                    text = stringResource(R.string.contact_save),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    accentColor = colorScheme.primary,
                    onClick = {
                        viewModel.saveAlias(aliasText)
                        onBack()
                    }
                )
                // Cancel only navigates back. Typed alias text is discarded because only Save
                // pushes it to the view model; avatar, type and verification changes have already
                // been sent when they were made.
                CtaButton(
                    text = stringResource(R.string.contact_cancel),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    onClick = onBack
                )
            }

            // The clear-history card only raises its confirmation dialog. Nothing is cleared until
            // the user confirms there.
            Spacer(Modifier.height(Spacing.gap16))

            // ── Clear history ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .phantomCard(borderWidth = 2.dp)
                    .hapticClickable { showClearHistoryDialog = true }
                    .heightIn(min = 48.dp)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(
                        imageVector = PhantomIcons.Trash2,
                        contentDescription = null,
                        modifier = Modifier.size(Spacing.iconSmall),
                        tint = colorScheme.onSurfaceVariant
                    )
                    Text(
                        text = stringResource(R.string.clear_history),
                        color = colorScheme.onSurfaceVariant,
                        style = PhantomTypography.uiLabelStrong
                    )
                }
            }

            // The delete card uses a faded red border and faded red content. Like clear history,
            // it only opens a confirmation.
            Spacer(Modifier.height(Spacing.gap8))

            // ── Delete contact ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .phantomCard(borderWidth = 2.dp, borderColor = phantom.red.copy(alpha = 0.4f))
                    .hapticClickable { showDeleteConfirm = true }
                    .heightIn(min = 48.dp)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(
                        imageVector = PhantomIcons.Trash2,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = phantom.red.copy(alpha = 0.6f)
                    )
                    Text(
                        text = stringResource(R.string.contact_delete),
                        color = phantom.red.copy(alpha = 0.6f),
                        style = PhantomTypography.uiLabelStrong
                    )
                }
            }

            // The navigation inset plus 16dp, so the delete card can scroll above the blurred
            // bottom strip.
            Spacer(Modifier.height(navBarBottom + 16.dp))
        }
    }

        // ── Top header over the blurred content ───
        PhantomHazeTopBar(
            hazeState = screenHazeState,
            modifier = Modifier.align(Alignment.TopCenter),
            onHeightChanged = { h -> topHeaderHeightDp.value = h }
        ) {
            // The header uses the saved alias, or the nickname when the alias is blank, not the
            // text being edited, so it changes only after the view model emits. Each measured bar
            // height is written to topHeaderHeightDp, which resizes the spacer at the top of the
            // content.
            ContactInfoHeader(
                name = contact?.alias?.ifBlank { null } ?: contact?.nickname ?: "",
                photoUrl = contact?.avatarUri,
                userId = viewModel.contactId,
                isOnline = isOnline,
                isDeleted = isDeleted,
                isLongAbsence = isLongAbsence,
                lastSeen = contact?.lastSeen,
                isShielded = contact?.isShielded ?: true,
                onBack = onBack
            )
            // Divider along the bottom edge of the blurred top bar.
            GlowDivider()
        }

        // ── Bottom bar behind the navigation bar ───
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .phantomBarHaze(screenHazeState, MaterialTheme.colorScheme)
        ) {
            // A glowing divider above a blurred strip exactly as tall as the navigation bar inset.
            // When there is no inset the strip has zero height.
            GlowDivider(bottomPosition = true)
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(navBarBottom)
            )
        }
    }

    // Lambdas in order: dismiss, open the gallery filtered to image MIME types, and show the
    // camera.
    if (showAvatarSourceMenu) {
        AvatarSourcePickerModal(
            { showAvatarSourceMenu = false },
            { galleryPicker.launch("image/*") },
            { showCamera = true }
        )
    }

    // Photos are captured into a "camera" folder under the cache directory with an "avatar_" name
    // prefix. The result callback closes the camera first. A null uri ends there, and a real uri
    // is decoded on the IO dispatcher into pendingSource, which opens the cropper. The last lambda
    // closes the camera without a result.
    if (showCamera) {
        CameraCapture(
            File(context.cacheDir, "camera"),
            "avatar_",
            { uri ->
                showCamera = false
                if (uri != null) {
                    scope.launch {
                        pendingSource = withContext(Dispatchers.IO) {
                            decodeBitmapWithExif(context, uri)
                        }
                    }
                }
            },
            { showCamera = false }
        )
    }

    // The name falls back from a non-blank alias to the nickname and then to the raw contact id,
    // so the prompt has text even before the contact loads.
    if (showClearHistoryDialog) {
        DeleteConfirmationDialog(
            stringResource(
                R.string.clear_history_confirm,
                contact?.alias?.ifBlank { null } ?: contact?.nickname ?: viewModel.contactId
            ),
            {
                viewModel.clearHistory()
                showClearHistoryDialog = false
            },
            { showClearHistoryDialog = false }
        )
    }

    // The dialog is closed, deletion is requested, and onDeleted runs straight away without
    // waiting for the view model to finish.
    if (showDeleteConfirm) {
        DeleteConfirmationDialog(
            stringResource(
                R.string.delete_contact_confirm,
                contact?.alias?.ifBlank { null } ?: contact?.nickname ?: viewModel.contactId
            ),
            {
                showDeleteConfirm = false
                viewModel.deleteContact()
                onDeleted()
            },
            { showDeleteConfirm = false },
            stringResource(R.string.delete_contact_body)
        )
    }
}

/**
 * Plain accessors over State and MutableState. A read of value made during composition registers
 * the caller as an observer, and a write schedules recomposition of those readers.
 */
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
/**
 * Reads and writes the pending avatar bitmap that controls whether the cropper dialog is shown.
 */
private fun readPendingSource(state: MutableState<Bitmap?>): Bitmap? = state.value
internal fun writePendingSource(state: MutableState<Bitmap?>, value: Bitmap?) {
    state.value = value
}

/**
 * Scales through capBitmap with the avatar cap, then encodes a JPEG at quality 90 on the calling
 * thread; use closes the stream even if compress throws. The file name holds only the contact id,
 * so each new crop overwrites the previous file. The appended millisecond timestamp makes the URI
 * string differ on every save even though the path stays the same.
 */
private fun saveCroppedAvatar(context: Context, viewModel: ContactEditViewModel, bitmap: Bitmap) {
    val capped = capBitmap(bitmap, EditorOutputCap.AVATAR_MAX_DIM)
    val file = File(context.filesDir, "contact_avatar_${viewModel.contactId}.jpg")
    FileOutputStream(file).use { os -> capped.compress(Bitmap.CompressFormat.JPEG, 90, os) }
    viewModel.saveAvatarUri(file.toURI().toString() + "?t=${System.currentTimeMillis()}")
}

/**
 * Returns early on a null uri, which a cancelled picker produces. Otherwise it starts an
 * asynchronous decode into pendingSource.
 */
private fun onGalleryResult(
    scope: CoroutineScope,
    context: Context,
    pendingSource: MutableState<Bitmap?>,
    uri: Uri?,
) {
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
 * Exposes the Dp as a raw Float, and the writer converts back with .dp; for example, 56f is stored
 * as 56.dp.
 */
private fun readTopHeaderHeight(state: MutableState<Dp>): Float = state.value.value
private fun writeTopHeaderHeight(state: MutableState<Dp>, value: Float) {
    state.value = value.dp
}

/**
 * Closes the confirmation dialog first and then asks the view model to make the contact open.
 */
private fun onUnshieldConfirmed(
    viewModel: ContactEditViewModel,
    showUnshieldConfirm: MutableState<Boolean>,
) {
    writeShowUnshieldConfirm(showUnshieldConfirm, false)
    viewModel.setShielded(false)
}

/**
 * The current alias text is saved exactly as read, and navigation back follows at once.
 */
private fun onSaveAndBack(
    viewModel: ContactEditViewModel,
    onBack: () -> Unit,
    aliasText: MutableState<String>,
) {
    viewModel.saveAlias(readAliasText(aliasText))
    onBack()
}

/**
 * Hides the camera before the decode starts, so the capture UI is gone while the bitmap loads.
 */
private fun onCameraResult(
    scope: CoroutineScope,
    showCamera: MutableState<Boolean>,
    context: Context,
    pendingSource: MutableState<Bitmap?>,
    uri: Uri,
) {
    writeShowCamera(showCamera, false)
    scope.launch { loadCameraImage(context, uri, pendingSource) }
}

/**
 * Closes the dialog, requests deletion and then signals deletion to the caller, in that order,
 * without waiting for the view model.
 */
private fun onDeleteConfirmed(
    viewModel: ContactEditViewModel,
    onDeleted: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>,
) {
    writeShowDeleteConfirm(showDeleteConfirm, false)
    viewModel.deleteContact()
    onDeleted()
}

// Header row of the contact screen: back button, avatar, and the name and presence lines.
@Composable
private fun ContactInfoHeader(
    name: String,
    photoUrl: String?,
    userId: String,
    isOnline: Boolean,
    isDeleted: Boolean,
    isLongAbsence: Boolean,
    lastSeen: Long?,
    isShielded: Boolean,
    onBack: () -> Unit
) {
    // Material colours for the arrow and name, and the Phantom palette for the presence accents.
    val colorScheme = MaterialTheme.colorScheme
    val phantomColors = PhantomTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().height(Spacing.topHeaderHeight).padding(horizontal = Spacing.screenHorizontal)
    ) {
        // The clickable comes before the padding, so the touch target is the 22dp icon plus 4dp on
        // each side, 30dp in all.
        Icon(
            imageVector = PhantomIcons.arrowLeft, contentDescription = stringResource(R.string.cd_back),
            modifier = Modifier.hapticClickable { onBack() }.padding(4.dp).size(22.dp),
            tint = colorScheme.onSurface
        )
        Spacer(modifier = Modifier.width(Spacing.gap8))
        // Unlike the large avatar in the body, this one is given an online flag, masked so that a
        // deleted contact never shows as online.
        Avatar(
            name = name, size = 60.dp, isOnline = isOnline && !isDeleted,
            photoUrl = photoUrl, userId = userId,
            shielded = isShielded,
            deleted = isDeleted, longAbsence = isLongAbsence
        )
        Spacer(modifier = Modifier.width(Spacing.gap12))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = name,
                style = PhantomTypography.topBarTitle,
                color = colorScheme.onSurface,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            val ctx = LocalContext.current
            // Deleted contacts always get the fixed deleted text. Otherwise the formatter output
            // is used as-is, so an empty result leaves no fallback.
            val presenceText = if (isDeleted) stringResource(R.string.deleted_presence) else PresenceFormatter.format(ctx, isOnline, lastSeen)
            // Same priority as the body status dot: deleted, then online, then long absence, then
            // muted.
            val presenceColor = when {
                isDeleted -> phantomColors.red
                isOnline -> phantomColors.green
                isLongAbsence -> phantomColors.orange
                else -> colorScheme.onSurfaceVariant
            }
            // An empty presence text removes the second line, leaving the name alone in the
            // column.
            if (presenceText.isNotEmpty()) {
                Text(
                    text = presenceText, style = PhantomTypography.subtitle,
                    color = presenceColor,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Decodes on the IO dispatcher and writes only a non-null bitmap, so a failed decode leaves
 * pendingSource as it was instead of clearing it.
 */
private suspend fun loadCameraImage(
    context: Context,
    uri: Uri,
    pendingSource: MutableState<Bitmap?>
) {
    val bmp = withContext(Dispatchers.IO) {
        decodeBitmapWithExif(context, uri)
    }
    if (bmp != null) pendingSource.value = bmp
}

/**
 * Same decode-and-publish steps as the camera loader. A null decode result leaves any pending
 * bitmap, and so any open cropper, in place.
 */
private suspend fun loadPickedImage(
    context: Context,
    uri: Uri,
    pendingSource: MutableState<Bitmap?>
) {
    val bmp = withContext(Dispatchers.IO) {
        decodeBitmapWithExif(context, uri)
    }
    if (bmp != null) pendingSource.value = bmp
}
