/*
 * Runs the profile setup step: the user picks a nickname and an optional avatar, then taps a
 * button that asks SetupViewModel to prepare and proceed. The screen reads everything it renders
 * from the view model's state flow and sends edits back through onNicknameChange, onAvatarChanged
 * and prepareAndProceed. An avatar image comes from the gallery or from the camera, is decoded off
 * the main thread into pendingSource, and then goes through the cropper dialog. A cropped result
 * is written to app storage by saveCroppedAvatar, and the resulting file URI becomes the state's
 * avatarUri.
 */
package org.evvato.sync.ui.screens.auth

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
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
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.components.capBitmap
import org.evvato.sync.ui.components.PhantomCropperDialog
import org.evvato.sync.ui.components.PhantomInput
import org.evvato.sync.ui.components.TopBar
import org.evvato.sync.ui.components.decodeBitmapWithExif
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomBarHaze
import org.evvato.sync.ui.theme.withHexAlpha
import java.io.File

/**
 * Composes the setup screen; onComplete is not called here directly but is handed to
 * prepareAndProceed, and onBack goes only to the top bar.
 */
@Composable
fun SetupScreen(
    onBack: () -> Unit,
    onComplete: () -> Unit,
    viewModel: SetupViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    // A nickname needs at least two characters, so "A" is invalid and "Al" is valid; this gates
    // both the input's valid styling and the button.
    val isValid = state.nickname.length >= 2
    // Guards against sending prepareAndProceed twice from repeated taps; once set, only the error
    // effect below clears it.
    var clicked by remember { mutableStateOf(false) }
    // Re-runs whenever the error value changes; a non-null error re-arms the button so the user
    // can retry after a failure.
    LaunchedEffect(state.error) { if (state.error != null) clicked = false }

    // Holds a decoded but not yet cropped image; the gallery and camera paths both fill it, and
    // while it is non-null the cropper dialog is shown.
    var pendingSource by remember { mutableStateOf<Bitmap?>(null) }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The dialog exists only while a source bitmap is pending, so clearing pendingSource in the
    // callback is what closes it.
    pendingSource?.let { src ->
        PhantomCropperDialog(
            src,
            { result ->
                pendingSource = null
                // A null result means nothing is saved and the current avatar stays; the state is
                // cleared first, so the dialog closes on either outcome.
                if (result != null) saveCroppedAvatar(context, viewModel, result)
            },
            EditorMode.AVATAR,
        )
    }

    // GetContent returns a content URI for one picked file, or null if the picker is cancelled, in
    // which case nothing happens.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        // Decoding runs on the IO dispatcher and the result is assigned back in the composition's
        // scope, so the state write stays off the IO thread.
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                decodeBitmapWithExif(context, uri)
            }
            // If decoding fails and returns null, the cropper never opens and no error is shown.
            if (bitmap != null) pendingSource = bitmap
        }
    }
    // Shows the in-app camera; it is set from the source menu and cleared on capture or dismiss.
    var showCamera by remember { mutableStateOf(false) }
    // Both the avatar and its camera badge set this, so either tap opens the same source menu.
    var showAvatarSourceMenu by remember { mutableStateOf(false) }
    // Shared between the content column, which is the blur source, and the bottom bar, which draws
    // the haze over it.
    val hazeState = rememberHazeState()
    // Bottom nav-bar inset, consumed by the button-area spacer and the bottom bar.
    val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors

    // The outer Box stacks the bottom bar, the source menu and the camera on top of the content
    // column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier
            .fillMaxSize()
            .hazeSource(hazeState)
        ) {
            // Passes an empty title, so the bar serves only for back navigation via onBack.
            TopBar("", onBack)
            // ── Content ──
            Column(
                modifier            = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // ── Avatar with upload hint ───────────────
                // Shows the user's chosen profile photo if they picked one.
                // Tap opens the avatar source picker (gallery or camera).
                Box(contentAlignment = Alignment.BottomEnd) {
                    // A blank nickname is replaced by a single space before it reaches Avatar, so
                    // the name it receives is never empty; photoUrl is the cache-busted file URI
                    // set by saveCroppedAvatar, or whatever avatarUri the state holds.
                    Avatar(
                        name                = state.nickname.ifBlank { " " },
                        size                = 120.dp,
                        photoUrl      = state.avatarUri,
                        modifier            = Modifier.hapticClickable { showAvatarSourceMenu = true },
                    )

                    // Camera badge in the bottom-end corner
                    Box(
                        modifier         = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(colorScheme.background)
                            .border(2.dp, colorScheme.primary, CircleShape)
                            .hapticClickable { showAvatarSourceMenu = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The badge icon is purely visual; the tap is handled by the badge Box,
                        // which opens the same menu as the avatar.
                        Icon(
                            imageVector        = PhantomIcons.camera,
                            contentDescription = stringResource(R.string.cd_camera),
                            modifier           = Modifier.size(Spacing.iconSmall),
                            tint               = colorScheme.primary,
                        )
                    }
                }

                // ── Instruction ────────────────────────────────────────
                Text(
                    text  = stringResource(R.string.setup_instruction),
                    color = colorScheme.onSurfaceVariant,
                    style = PhantomTypography.uiLabel,
                    textAlign = TextAlign.Center
                )

                // ── Large nickname field ───────────────────────────────
                PhantomInput(
                    value = state.nickname,
                    onValueChange = viewModel::onNicknameChange,
                    modifier = Modifier.widthIn(max = 300.dp),
                    placeholder = stringResource(R.string.setup_placeholder),
                    isValid = isValid,
                    maxLength = 24,
                    textStyle = PhantomTypography.actionButton.copy(
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        color = colorScheme.onSurface
                    ),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        // Ascii keyboard: latin letters, digits and symbols.
                        keyboardType = KeyboardType.Ascii,
                    ),
                )

                // ── Public key hint (shown after key generation) ──────
                state.publicKey?.let { pk ->
                    // Keys-generated status badge
                    Row(
                        modifier = Modifier
                            .widthIn(max = 300.dp)
                            .fillMaxWidth()
                            .clip(Shapes.medium)
                            .background(colorScheme.primary.copy(alpha = 0.07f))
                            .border(1.dp, colorScheme.primary.withHexAlpha(32), Shapes.medium)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Decorative check mark, so it has no content description; the text beside
                        // it carries the meaning.
                        Icon(
                            imageVector = PhantomIcons.check,
                            contentDescription = null,
                            tint = colorScheme.primary,
                            modifier = Modifier.size(14.dp),
                        )
                        Text(
                            text = stringResource(R.string.keys_generated),
                            color = colorScheme.primary,
                            style = PhantomTypography.caption,
                        )
                    }
                    // Mono fingerprint hint (1 line)
                    val shortKey = if (pk.length > 16) "pk:${pk.take(16)}...${pk.takeLast(8)}" else "pk:$pk"
                    // Shows a shortened key: anything over 16 characters becomes "pk:" plus the
                    // first 16, "..." and the last 8, so a 64-character key gives 3+16+3+8 = 30
                    // characters, while a 12-character key is shown in full after "pk:".
                    Text(
                        text   = shortKey,
                        color  = colorScheme.onSurfaceVariant,
                        style  = PhantomTypography.monoSmall,
                    )
                }

                // ── Error (red dim banner) ────────────
                state.error?.let { error ->
                    Box(
                        modifier = Modifier
                            .widthIn(max = 300.dp)
                            .fillMaxWidth()
                            .clip(Shapes.small)
                            .background(phantom.redDim)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(
                            text      = error,
                            modifier  = Modifier.fillMaxWidth(),
                            color     = phantom.red,
                            style     = PhantomTypography.subtitle,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // Enabled only for a valid nickname while keys are not being generated, and the
                // label switches to the generating text during that time.
                CtaButton(
                    text = if (state.isGeneratingKeys) stringResource(R.string.generating_keys)
                    else stringResource(R.string.enter_phantom),
                    modifier = Modifier.widthIn(max = 300.dp),
                    enabled = isValid && !state.isGeneratingKeys,
                    icon = {
                        Icon(
                            imageVector        = PhantomIcons.arrowRight,
                            contentDescription = null,
                            modifier           = Modifier.size(Spacing.circleButtonIconSmall),
                            tint               = colorScheme.primary,
                        )
                    },
                ) { if (!clicked) { clicked = true; viewModel.prepareAndProceed(onComplete) } }
                // Reserves the navigation-bar inset plus 7dp at the end of the content column, so
                // the button sits above the overlaid bottom bar, which covers that inset height.
                Spacer(Modifier.height(navBarBottom + 7.dp))
            }
        }

        // Hazed bottom bar with a divider over the navigation-bar inset
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .phantomBarHaze(hazeState, MaterialTheme.colorScheme)
        ) {
            // The divider sits at the top edge of the overlaid bar, and the Box below it is
            // exactly as tall as the navigation-bar inset.
            GlowDivider(bottomPosition = true)
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(navBarBottom)
            )
        }

        // onGallery and onCamera do not clear showAvatarSourceMenu themselves; the menu closes
        // only through onDismiss.
        if (showAvatarSourceMenu) {
            AvatarSourcePickerModal(
                onDismiss = { showAvatarSourceMenu = false },
                onGallery = { galleryLauncher.launch("image/*") },
                onCamera  = { showCamera = true },
            )
        }

        // The camera is composed over everything else while this flag is set.
        if (showCamera) {
            // Photos are written under cacheDir/camera with an "avatar_" prefix; the camera is
            // hidden before decoding begins, and the decoded bitmap then feeds the same cropper
            // path as the gallery.
            CameraCapture(
                outputDir  = File(context.cacheDir, "camera"),
                filePrefix   = "avatar_",
                onPhotoCaptured  = { uri ->
                    showCamera = false
                    scope.launch {
                        val bitmap = withContext(Dispatchers.IO) {
                            decodeBitmapWithExif(context, uri)
                        }
                        if (bitmap != null) pendingSource = bitmap
                    }
                },
                onDismiss = { showCamera = false },
            )
        }
    }
}

/**
 * Persist a cropped avatar bitmap into [android.content.Context.getFilesDir]
 * and push the file URI into [viewModel]. The bitmap is capped to 640px first.
 */
private fun saveCroppedAvatar(context: Context, viewModel: SetupViewModel, bitmap: Bitmap) {
    // Scales the cropped bitmap down to the avatar size limit before it is encoded.
    val capped = capBitmap(bitmap, EditorOutputCap.AVATAR_MAX_DIM)
    val dir = context.filesDir
    // The file name is fixed, so each new avatar overwrites the previous one instead of adding
    // files.
    val file = File(dir, "user_avatar.jpg")
    // JPEG at quality 90; use closes the stream even if compress throws, and the file is written
    // on the calling thread.
    file.outputStream().use { capped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // Cache-bust: the file path repeats (user_avatar.jpg) but the URI string differs,
    // so a replaced avatar is not served from a stale image cache.
    viewModel.onAvatarChanged("${file.toURI()}?t=${System.currentTimeMillis()}")
}
