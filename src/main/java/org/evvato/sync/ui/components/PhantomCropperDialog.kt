/*
 * Shows a full-screen dialog for editing a bitmap, either as a square-locked avatar crop or as a
 * photo editor with crop and adjust tabs. The dialog keeps the crop engine state, the adjustment
 * values and the rotation-wheel angle in remembered state above the tab switch, so switching tabs
 * does not discard them. Adjustment changes are streamed to the caller while editing. The finished
 * crop is handed to commitCrop from a coroutine. Cancel, back and dismiss all report a null result
 * through onResult.
 */
package org.evvato.sync.ui.components

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.mohamedrejeb.richeditor.model.RichTextState
import kotlin.math.round
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Entry point for the editor; onResult receives the committed bitmap, or null when the user
 * cancels or dismisses. onAdjustmentsChange and captionState are optional, and captionState is not
 * read in the code shown.
 */
@Composable
fun PhantomCropperDialog(
    sourceBitmap: Bitmap,
    onResult: (Bitmap?) -> Unit,
    mode: EditorMode = EditorMode.AVATAR,
    onAdjustmentsChange: ((AdjustValues) -> Unit)? = null,
    captionState: RichTextState? = null
) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    val scope = rememberCoroutineScope()
    // Created above the tab branch so crop, rotation, flip and aspect settings survive while the
    // Adjust tab hides the crop view, and so Reset, Done and the controls all act on the same
    // engine.
    val engine = rememberCropEngineState()
    var tab by remember { mutableStateOf(AdjustTab.Crop) }
    var adjustValues by remember { mutableStateOf(AdjustValues()) }
    var aspectMenuOpen by remember { mutableStateOf(false) }

    // Wheel position in fractional degrees, accumulated from drag deltas; lastAppliedAngle holds
    // the last whole-degree value actually sent to the crop view.
    var wheelAngle by remember { mutableStateOf(0f) }
    var lastAppliedAngle by remember { mutableStateOf(0) }

    // Keyed on Unit, so it starts once for the dialog's lifetime and keeps the onAdjustmentsChange
    // it captured first. distinctUntilChanged drops repeats, and debounce(50) forwards only the
    // value that has been stable for 50 ms. A slider drag therefore yields one callback after it
    // pauses, not one per frame, and the initial default values are also sent once.
    LaunchedEffect(Unit) {
        snapshotFlow { adjustValues }
            .distinctUntilChanged()
            .debounce(50)
            .collect { newValues -> onAdjustmentsChange?.invoke(newValues) }
    }

    // Resets the wheel and its last applied angle together with the engine. Otherwise the next
    // wheel delta would be compared against a stale whole-degree value, and a rotation could be
    // skipped or pushed twice.
    val onReset = {
        adjustValues = AdjustValues()
        wheelAngle = 0f
        lastAppliedAngle = 0
        engine.reset()
    }

    // The trailing lambda passes adjustValues as a getter, so commitCrop reads the current state
    // when it asks, not a value copied at click time. The final Unit gives this lambda the () ->
    // Unit type that the button's onClick expects, instead of returning the Job.
    val onDone = {
        scope.launch { commitCrop(engine, mode, onResult) { adjustValues } }
        Unit
    }

    // Back press and outside dismiss both resolve to onResult(null). Tapping outside is disabled
    // below, so only back and the cancel button take this path.
    val onBack = { onResult(null) }
    BackHandler(onBack = onBack)
    val onDismiss = { onResult(null) }

    // usePlatformDefaultWidth = false lets the content fill the screen. decorFitsSystemWindows =
    // false draws behind the system bars, which is why the column below adds status and navigation
    // bar padding itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Box(modifier = Modifier.fillMaxSize().background(colorScheme.background)) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .padding(horizontal = Spacing.gap12),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CropCircleButton(PhantomIcons.arrowLeft, stringResource(R.string.editor_cancel), colorScheme.onSurfaceVariant, colorScheme.outlineVariant, onDismiss)
                    // In PHOTO mode two weighted spacers centre the tab switcher between the
                    // cancel button and the reset/done pair. In AVATAR mode this single spacer
                    // pushes reset and done to the right edge.
                    Spacer(Modifier.weight(1f))
                    if (mode == EditorMode.PHOTO) {
                        Row(
                            modifier = Modifier
                                .height(40.dp)
                                .clip(Shapes.large)
                                .background(colorScheme.surfaceContainerHigh),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            AdjustTabButton(stringResource(R.string.editor_tab_crop), tab == AdjustTab.Crop) { tab = AdjustTab.Crop }
                            AdjustTabButton(stringResource(R.string.editor_tab_adjust), tab == AdjustTab.Adjust) { tab = AdjustTab.Adjust }
                        }
                        Spacer(Modifier.weight(1f))
                    }
                    CropCircleButton(PhantomIcons.rotateCcw, stringResource(R.string.editor_reset), colorScheme.onSurfaceVariant, colorScheme.outlineVariant, onReset)
                    Spacer(Modifier.width(Spacing.gap8))
                    CropCircleButton(PhantomIcons.check, stringResource(R.string.editor_done), phantom.green, phantom.green, onDone)
                }

                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // AVATAR mode always shows the crop view and locks it to 1:1. PHOTO mode
                    // starts with no default aspect and shows either the crop view or the adjust
                    // panel, depending on the selected tab.
                    if (mode == EditorMode.AVATAR || tab == AdjustTab.Crop) {
                        PhantomCropEngine(
                            state = engine,
                            sourceBitmap = sourceBitmap,
                            defaultAspect = if (mode == EditorMode.AVATAR) 1 to 1 else null,
                            modifier = Modifier.fillMaxSize()
                        )
                    } else {
                        AdjustPanel(
                            sourceBitmap = sourceBitmap,
                            values = adjustValues,
                            onChange = { adjustValues = it },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }

                // Rotation and aspect controls appear only in PHOTO mode on the Crop tab, so
                // avatar crops cannot be rotated freely or unlocked from 1:1 here.
                if (mode == EditorMode.PHOTO && tab == AdjustTab.Crop) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = Spacing.gap12, vertical = Spacing.gap8),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(Spacing.gap8)
                    ) {
                        // Worked case: starting from 0, deltas of 0.3 and 0.3 give 0.6. round
                        // gives 1, which differs from 0, so 1 is pushed and recorded. A further
                        // 0.2 gives 0.8, which still rounds to 1, so nothing is sent.
                        // kotlin.math.round rounds halves to even, so 0.5 stays at 0 and 1.5 goes
                        // to 2.
                        RotationWheel(wheelAngle, onAngleDelta = { delta ->
                            wheelAngle += delta
                            // Only push a new rotation to the crop view when the whole-degree value changes
                            val target = round(wheelAngle).toInt()
                            if (target != lastAppliedAngle) {
                                // Safe-call because the crop view may not exist yet.
                                // lastAppliedAngle is still updated in that case, so this degree
                                // is not resent later.
                                engine.cropView.value?.rotatedDegrees = target
                                lastAppliedAngle = target
                            }
                        })
                        PhantomCropControls(engine, aspectMenuOpen) { aspectMenuOpen = !aspectMenuOpen }
                    }
                }
            }
        }
    }
}

@Composable
private fun PhantomCropControls(engine: CropEngineState, aspectMenuOpen: Boolean, onAspectMenuToggle: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    // Pairs are compared with engine.aspectLocked by structural equality, so 4 to 3 matches only a
    // locked Pair(4, 3) and not 8 to 6.
    val aspects = listOf(1 to 1, 4 to 3, 16 to 9, 3 to 2)

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The aspect row grows from half size while fading in over 200 ms with ease-out, and
        // shrinks back over 150 ms with ease-in, so closing feels quicker than opening.
        AnimatedVisibility(
            visible = aspectMenuOpen,
            enter = scaleIn(tween(200, easing = EaseOutCubic), initialScale = 0.5f) +
                    fadeIn(tween(200, easing = EaseOutCubic), initialAlpha = 0f),
            exit = scaleOut(tween(150, easing = EaseInCubic), targetScale = 0.5f) +
                    fadeOut(tween(150, easing = EaseInCubic), targetAlpha = 0f)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null aspectLocked means free cropping, so the free button is highlighted
                // exactly when no ratio button is.
                val isFree = engine.aspectLocked.value == null
                CropFab(onClick = { engine.setFreeAspect() }, active = isFree) {
                    Icon(
                        imageVector = PhantomIcons.expand,
                        contentDescription = null,
                        modifier = Modifier.size(Spacing.iconMedium),
                        tint = if (isFree) colorScheme.surface else phantom.green
                    )
                }
                for ((x, y) in aspects) {
                    val active = engine.aspectLocked.value == (x to y)
                    CropFab(onClick = { engine.setAspect(x, y) }, active = active) {
                        Text(
                            text = "$x:$y",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = if (active) colorScheme.surface else phantom.green
                        )
                    }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CropFab(onClick = { engine.rotate90(false) }) {
                Icon(
                    imageVector = PhantomIcons.rotateCcw,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.iconMedium),
                    tint = colorScheme.primary
                )
            }
            // Reuses the counter-clockwise icon mirrored with scaleX = -1 as the opposite rotation
            // button, so no second icon asset is needed.
            CropFab(onClick = { engine.rotate90(true) }) {
                Icon(
                    imageVector = PhantomIcons.rotateCcw,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.iconMedium).graphicsLayer { scaleX = -1f },
                    tint = colorScheme.primary
                )
            }
            // The flip buttons read engine.flipH and engine.flipV for both the border and the
            // tint, so the highlight follows the engine state rather than local click state.
            CropFab(onClick = { engine.toggleFlipH() }, active = engine.flipH.value) {
                Icon(
                    imageVector = PhantomIcons.flipHorizontal,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.iconMedium),
                    tint = if (engine.flipH.value) phantom.green else colorScheme.primary
                )
            }
            CropFab(onClick = { engine.toggleFlipV() }, active = engine.flipV.value) {
                Icon(
                    imageVector = PhantomIcons.flipVertical,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.iconMedium),
                    tint = if (engine.flipV.value) phantom.green else colorScheme.primary
                )
            }
            CropFab(onClick = onAspectMenuToggle, active = aspectMenuOpen) {
                Icon(
                    imageVector = PhantomIcons.slidersHorizontal,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.iconMedium),
                    tint = if (aspectMenuOpen) phantom.green else colorScheme.primary
                )
            }
        }
    }
}

@Composable
private fun CropFab(onClick: () -> Unit, active: Boolean = false, content: @Composable () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    Box(
        modifier = Modifier
            .size(44.dp)
            .shadow(elevation = 6.dp, shape = CircleShape, ambientColor = colorScheme.scrim, spotColor = colorScheme.scrim)
            .then(if (active) Modifier.border(2.dp, phantom.green, CircleShape) else Modifier)
            .clip(CircleShape)
            .background(colorScheme.surfaceContainerHigh)
            .hapticClickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { content() }
}

@Composable
private fun AdjustTabButton(label: String, active: Boolean, onClick: () -> Unit) {
    val phantom = PhantomTheme.colors
    val scheme = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .height(40.dp)
            .width(80.dp)
            .then(if (active) Modifier.border(2.dp, phantom.green, Shapes.large) else Modifier)
            .clip(Shapes.large)
            .hapticClickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text = label, color = if (active) phantom.green else scheme.onSurfaceVariant, style = PhantomTypography.actionButton)
    }
}

@Composable
private fun CropCircleButton(
    icon: ImageVector,
    label: String,
    tint: Color,
    borderColor: Color,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(38.dp)
            .border(2.dp, borderColor, CircleShape)
            .clip(CircleShape)
            .hapticClickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(Spacing.circleButtonIconSmall),
            tint = tint
        )
        PlaceholderWord(label, tint)
    }
}
