/*
 * Renders the settings profile summary row and a modal dialog that edits a draft nickname and
 * avatar. ProfileEditDialog keeps the drafts in local state and compares them with the passed-in
 * values. That comparison enables Save and decides whether a dismissal first asks to discard
 * changes. A new photo comes from the system content picker or a fullscreen camera overlay. Both
 * decode the image off the main thread into pendingCropSource, which shows the cropper and hides
 * the edit dialog until the crop returns. A finished crop is written as a JPEG into app storage,
 * its URI becomes the draft avatar, and the caller only receives the drafts through onSave.
 */
package org.evvato.sync.ui.screens.settings.components

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Dialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.evvato.sync.R
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.components.AvatarSourcePickerModal
import org.evvato.sync.ui.components.CameraCapture
import org.evvato.sync.ui.components.CtaButton
import org.evvato.sync.ui.components.EditorMode
import org.evvato.sync.ui.components.EditorOutputCap
import org.evvato.sync.ui.components.ModalBackdropBlur
import org.evvato.sync.ui.components.ModalScrimEffect
import org.evvato.sync.ui.components.PhantomCropperDialog
import org.evvato.sync.ui.components.PhantomFullscreenModal
import org.evvato.sync.ui.components.PhantomModal
import org.evvato.sync.ui.components.PhantomModalTokens
import org.evvato.sync.ui.components.capBitmap
import org.evvato.sync.ui.components.decodeBitmapWithExif
import org.evvato.sync.ui.theme.phantomCard
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Tappable summary row showing the avatar, the nickname and a trailing chevron; the whole row
 * forwards taps to onClick.
 */
@Composable
fun ProfileCard(nickname: String, avatarUri: String?, onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .phantomCard(Shapes.settingsCard, borderWidth = 2.dp)
            .hapticClickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty nickname is replaced by "?" so Avatar is never given an empty name.
        Avatar(
            name = nickname.ifEmpty { "?" },
            size = 60.dp,
            photoUrl = avatarUri
        )
        Spacer(Modifier.width(Spacing.gap12))
        // An empty nickname shows the generic nickname label instead. weight(1f) lets the text
        // take all remaining width, which pushes the chevron to the end of the row.
        Text(
            nickname.ifEmpty { stringResource(R.string.label_nickname) },
            Modifier.weight(1f),
            style = PhantomTypography.bodyText.copy(
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            ),
            color = colorScheme.onSurface,
        )
        Icon(
            PhantomIcons.chevronRight,
            contentDescription = null,
            Modifier.size(Spacing.iconSmall),
            tint = colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Edits nickname and avatar as drafts; callers get values only through onSave and must close the
 * dialog themselves in both onSave and onDismiss.
 */
@Composable
fun ProfileEditDialog(
    currentNickname: String,
    currentAvatarUri: String?,
    onDismiss: () -> Unit,
    onSave: (nickname: String, avatarUri: String?) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    // remember has no key, so the drafts are seeded from the parameters only on first composition.
    // Later parameter changes do not reset them, but hasChanges still compares the drafts against
    // the latest parameters.
    var nickname by remember { mutableStateOf(currentNickname) }
    var avatarUri by remember { mutableStateOf(currentAvatarUri) }
    var showSourceMenu by remember { mutableStateOf(false) }
    var showCamera by remember { mutableStateOf(false) }
    var showDiscardConfirm by remember { mutableStateOf(false) }

    // For example, with the nickname untouched and the avatar changed from null to a cropped file
    // URI this is true. Cropping twice yields different URIs because each crop appends a fresh
    // timestamp.
    val hasChanges = nickname != currentNickname || avatarUri != currentAvatarUri

    // Every dismissal path (dismiss request, scrim tap, Cancel) goes through here, so unsaved
    // drafts trigger the confirmation instead of closing straight away.
    fun handleDismiss() {
        if (hasChanges) showDiscardConfirm = true else onDismiss()
    }

    // Pending source bitmap from picker or camera — fed into the avatar cropper.
    var pendingCropSource by remember { mutableStateOf<Bitmap?>(null) }

    // While a source bitmap is pending, the cropper is composed. onResult clears it first, so the
    // cropper leaves on both a cancelled (null) and a successful result.
    pendingCropSource?.let { source ->
        PhantomCropperDialog(
            sourceBitmap = source,
            onResult = { result ->
                pendingCropSource = null
                if (result != null) {
                    // The cropped bitmap goes through capBitmap with a limit of 640 before it is
                    // encoded.
                    val cropped = capBitmap(result, EditorOutputCap.AVATAR_MAX_DIM)
                    // The fixed draft name means every crop overwrites the same draft file in
                    // filesDir. Only Save copies it over the saved avatar file, so a discard leaves
                    // the saved avatar untouched.
                    val file = File(ctx.filesDir, "user_avatar_draft.jpg")
                    // JPEG at quality 90; use closes the stream even if compress throws.
                    file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    // Timestamp query gives every saved avatar a distinct URI for the same path
                    avatarUri = "${file.toURI()}?t=${System.currentTimeMillis()}"
                }
            },
            mode = EditorMode.AVATAR,
        )
    }

    // GetContent hands back null when the user leaves the picker without choosing, and that case
    // returns without changing anything.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The coroutine runs in the composition's scope, so it is cancelled if the dialog leaves
        // composition before decoding finishes.
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                // If openInputStream returns null or the data cannot be decoded, the result is
                // null. pendingCropSource then stays null and no cropper appears.
                decodeBitmapWithExif(ctx, uri)
            }
            pendingCropSource = bitmap
        }
    }

    // Camera — fullscreen overlay, captured photo goes into the avatar cropper.
    if (showCamera) {
        // Taps outside are ignored so a stray touch cannot close the camera, while the back button
        // still closes it.
        PhantomFullscreenModal(
            onDismissRequest = { showCamera = false },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
        ) {
            // Captured photos land in a "camera" subfolder of the cache directory with the
            // "avatar_" file prefix.
            val cacheDir = File(ctx.cacheDir, "camera")
            CameraCapture(
                outputDir = cacheDir,
                filePrefix = "avatar_",
                onPhotoCaptured = { uri ->
                    showCamera = false
                    scope.launch {
                        val bitmap = withContext(Dispatchers.IO) {
                            decodeBitmapWithExif(ctx, uri)
                        }
                        pendingCropSource = bitmap
                    }
                },
                onDismiss = { showCamera = false },
            )
        }
        // While the camera is shown, nothing below is composed: no edit dialog, source menu or
        // discard prompt. The remembered state above survives because it is declared before this
        // return.
        return
    }

    val focusManager = LocalFocusManager.current

    // Edit dialog stays hidden while the cropper is showing
    if (pendingCropSource == null) {
        // The dialog leaves composition while cropping. The drafts live in the enclosing function,
        // so they are kept.
        Dialog(
            onDismissRequest = { handleDismiss() },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            ModalScrimEffect()
            ModalBackdropBlur()
            val fsScrim = remember { MutableInteractionSource() }
            // This full-size box covers the area around the card. Tapping it is treated as a
            // dismissal, with no ripple because indication is null.
            Box(
                Modifier
                    .fillMaxSize()
                    .hapticClickable(interactionSource = fsScrim, indication = null, onClick = { handleDismiss() })
                    .padding(horizontal = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                val cardInteractionSource = remember { MutableInteractionSource() }
                // The card's own click handler consumes taps so they do not reach the dismissing
                // box behind it. It also clears focus, which hides the keyboard.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(Shapes.modal)
                        .background(colorScheme.surfaceContainer)
                        .border(PhantomModalTokens.BorderWidth, colorScheme.outlineVariant, Shapes.modal)
                        .clickable(interactionSource = cardInteractionSource, indication = null) {
                            focusManager.clearFocus()
                        }
                        .padding(Spacing.modalPadding),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.edit_profile),
                        style = PhantomTypography.bodyText.copy(fontWeight = FontWeight.SemiBold),
                        color = colorScheme.onSurface,
                    )
                    Spacer(Modifier.height(Spacing.gap16))

                    // Photo circle with a camera button overlaid at the bottom end
                    Box(contentAlignment = Alignment.BottomEnd) {
                        Avatar(
                            name = nickname.ifEmpty { "?" },
                            size = 120.dp,
                            photoUrl = avatarUri
                        )
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(colorScheme.background)
                                .border(2.dp, colorScheme.primary, CircleShape)
                                .hapticClickable {
                                    // Focus is cleared before the source menu opens, so the
                                    // keyboard does not stay over it.
                                    focusManager.clearFocus()
                                    showSourceMenu = true
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                PhantomIcons.camera,
                                contentDescription = stringResource(R.string.cd_camera),
                                modifier = Modifier.size(Spacing.iconSmall),
                                tint = colorScheme.primary
                            )
                        }
                    }

                    Spacer(Modifier.height(Spacing.gap16))

                    // Selection handles are hidden by a transparent colour, and selected text is
                    // highlighted in the primary colour at 30% alpha.
                    CompositionLocalProvider(
                        LocalTextSelectionColors provides TextSelectionColors(
                            handleColor = Color.Transparent,
                            backgroundColor = colorScheme.primary.copy(alpha = 0.3f)
                        )
                    ) {
                        // Any text is stored, including an empty string. That counts as a change
                        // and can be saved, and the avatar then shows "?".
                        OutlinedTextField(
                            value = nickname,
                            onValueChange = { nickname = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = colorScheme.primary,
                                cursorColor = colorScheme.primary,
                            ),
                        )
                    }

                    Spacer(Modifier.height(Spacing.gap20))

                    // Cancel / Save
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.modalButtonGap),
                        verticalAlignment = Alignment.Top
                    ) {
                        CtaButton(
                            text = stringResource(R.string.btn_cancel),
                            modifier = Modifier.weight(1f).height(48.dp),
                            onClick = { handleDismiss() }
                        )
                        // Enabled only while hasChanges is true. The click passes the drafts to
                        // onSave and does not call onDismiss, so closing the dialog is left to the
                        // caller.
                        CtaButton(
                            text = stringResource(R.string.contact_save),
                            modifier = Modifier.weight(1f).height(48.dp),
                            enabled = hasChanges,
                            accentColor = colorScheme.primary,
                            onClick = {
                                val draft = File(ctx.filesDir, "user_avatar_draft.jpg")
                                val saved = File(ctx.filesDir, "user_avatar.jpg")
                                if (avatarUri?.startsWith(draft.toURI().toString()) == true) {
                                    draft.copyTo(saved, overwrite = true)
                                    onSave(nickname, "${saved.toURI()}?t=${System.currentTimeMillis()}")
                                } else {
                                    onSave(nickname, avatarUri)
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    // onFiles restricts the picker to image MIME types. onCamera raises the camera overlay, which
    // suppresses everything else through the early return above.
    if (showSourceMenu) {
        AvatarSourcePickerModal(
            onDismiss = { showSourceMenu = false },
            onGallery = { launcher.launch("image/*") },
            onCamera = { showCamera = true }
        )
    }

    // Discard clears the prompt and then closes through onDismiss. Keep editing only clears the
    // prompt and leaves the drafts as they were.
    if (showDiscardConfirm) {
        PhantomModal(
            onDismissRequest = { showDiscardConfirm = false },
        ) {
            Text(
                stringResource(R.string.discard_changes_title),
                style = PhantomTypography.bodyText.copy(fontWeight = FontWeight.SemiBold),
                color = colorScheme.onSurface
            )
            Spacer(Modifier.height(Spacing.gap8))
            Text(
                stringResource(R.string.discard_changes_body),
                color = colorScheme.onSurfaceVariant,
                style = PhantomTypography.uiLabel,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(Spacing.gap16))
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Spacing.modalButtonGap),
                horizontalAlignment = Alignment.Start
            ) {
                CtaButton(
                    text = stringResource(R.string.discard),
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    accentColor = phantom.red,
                    onClick = { showDiscardConfirm = false; onDismiss() }
                )
                CtaButton(
                    text = stringResource(R.string.keep_editing),
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    onClick = { showDiscardConfirm = false }
                )
            }
        }
    }
}
