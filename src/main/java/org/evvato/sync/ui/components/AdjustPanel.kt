/*
 * Renders a photo-adjust panel in which slider and Auto changes go out through onChange, and the
 * caller's new AdjustValues come back in to drive a preview image. When a source bitmap arrives,
 * one effect shrinks it on a background dispatcher and bakes it once with neutral values,
 * producing a working thumbnail and its LUT. A second effect, keyed on that thumbnail, watches the
 * values as a snapshot flow and re-bakes the thumbnail into the preview. The panel keeps no value
 * state of its own, so sliders only move once the caller passes the changed values back. The
 * private AutoPill and AdjustSliderRow composables supply the button and the styled slider rows.
 */
package org.evvato.sync.ui.components

import android.graphics.Bitmap
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Photo-adjust control column. Pure Compose.
 *
 * Shows a live preview that is re-baked off the main thread whenever the
 * slider values change, an "Auto" pill, and the slider rows.
 *
 * Sliders 1–4 (exposure/contrast/saturation/sharpness) are gated on
 * [Build.VERSION.SDK_INT] >= 33 and hidden entirely below that API.
 * Enhance is always shown.
 */
@Composable
fun AdjustPanel(
    sourceBitmap: Bitmap?,
    values: AdjustValues,
    onChange: (AdjustValues) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read on each composition; it both hides the four tonal rows and, in the collector,
    // neutralizes those same fields before baking, so what the UI offers matches what the preview
    // shows.
    val supportsAgsl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    // Working thumbnail, its base LUT and the current preview; reset per source.
    var thumbnail by androidx.compose.runtime.remember(sourceBitmap) {
        androidx.compose.runtime.mutableStateOf<Bitmap?>(null)
    }

    // Only checked for null in the collector; its contents are not passed to any later bake here.
    var lut by androidx.compose.runtime.remember(sourceBitmap) {
        androidx.compose.runtime.mutableStateOf<FloatArray?>(null)
    }

    // Starts equal to the thumbnail so something shows at once, then is replaced by each baked
    // result.
    var preview by androidx.compose.runtime.remember(sourceBitmap) {
        androidx.compose.runtime.mutableStateOf<Bitmap?>(null)
    }

    // Keyed on the source, so a new bitmap both resets the three states above (their remember keys
    // match) and cancels any scaling still running for the previous one.
    androidx.compose.runtime.LaunchedEffect(sourceBitmap) {
        // A null source leaves thumbnail null, which in turn keeps the value collector below from
        // starting.
        val src = sourceBitmap ?: return@LaunchedEffect
        val result: Pair<Bitmap, FloatArray>? =
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                // Downscale to a small working copy and build its base LUT.
                val longEdge = maxOf(src.width, src.height)
                // Images whose long edge is already at most 512 px are used as they are, without a
                // scaled copy.
                val working = if (longEdge <= 512) {
                    src
                } else {
                    // Scaling by the long edge keeps the aspect ratio; e.g. 4000×3000 gives scale
                    // 0.128 and a 512×384 copy, while coerceAtLeast(1) stops a very thin image
                    // from rounding a side down to zero.
                    val scale = 512f / longEdge
                    // The final true asks for filtered scaling.
                    Bitmap.createScaledBitmap(
                        src,
                        kotlin.math.round(src.width * scale).toInt().coerceAtLeast(1),
                        kotlin.math.round(src.height * scale).toInt().coerceAtLeast(1),
                        true,
                    )
                }
                // Baked with exposure 0, contrast 1, saturation 1, sharpness 0 and enhance 0, the
                // same neutral tonal numbers the collector substitutes below API 33; only the
                // second element of the result is kept.
                val (_, baseLut, _) = BakedAdjust.bake(
                    working,
                    false,
                    0f, 1f, 1f, 0f,
                    0f,
                    AdjustPreset.SMOOTH,
                    1f,
                    0.6f
                )
                Pair(working, baseLut)
            }
        if (result != null) {
            // Publishing the thumbnail restarts the effect keyed on it; lut is set in the same
            // block, so the collector's null check passes once that effect runs.
            thumbnail = result.first
            lut = result.second
            preview = result.first
        }
    }

    // Lets the long-lived collector below read the newest values without
    // being restarted on every change.
    val valuesState = androidx.compose.runtime.rememberUpdatedState(values)

    // Restarts whenever a new thumbnail is published, so each source gets one collector that bakes
    // from its own working copy t.
    androidx.compose.runtime.LaunchedEffect(thumbnail) {
        // snapshotFlow emits the current values on start, so the preview is re-baked with them
        // about 50 ms after the thumbnail appears, even if no slider has moved.
        val t = thumbnail ?: return@LaunchedEffect
        // Debounced value stream; a newer value cancels an in-flight bake.
        androidx.compose.runtime.snapshotFlow { valuesState.value }
            .distinctUntilChanged()
            .debounce(50L)
            .collectLatest { v ->
                if (lut == null) return@collectLatest
                // Tonal adjustments only apply on API 33+.
                val applied = if (supportsAgsl) {
                    v
                } else {
                    // Below API 33 the tonal fields are reset to the neutral numbers of the base
                    // bake, so values from Auto or the caller cannot change the preview there;
                    // only enhance passes through.
                    v.copy(exposure = 0f, contrast = 1f, saturation = 1f, sharpness = 0f)
                }
                // If collectLatest cancels this block while the bake runs, withContext throws on
                // return and the assignment below is skipped, so an older result cannot overwrite
                // a newer preview.
                val (bakedBitmap, _, _) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                    BakedAdjust.bake(
                        t,
                        false,
                        applied.exposure, applied.contrast, applied.saturation, applied.sharpness,
                        applied.enhance,
                        AdjustPreset.SMOOTH,
                        1f,
                        0.6f
                    )
                }
                // Assigned back on the composition's dispatcher, which recomposes the Image below
                // with the new bitmap.
                preview = bakedBitmap
            }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface),
        verticalArrangement = Arrangement.spacedBy(Spacing.gap8),
    ) {
        // ── Live preview, fills the flexible upper area ─────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // Nothing is drawn until the first thumbnail is ready; the weighted box still keeps
            // its space, so the controls do not jump.
            preview?.let { bmp ->
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }

        // ── Auto: a centered pill above the sliders that applies a fixed preset.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.gap12),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Sends a full fixed set of values, replacing any earlier edits; each number lies
            // inside its slider's range, and below API 33 only the enhance value changes the
            // preview.
            AutoPill(
                onClick = {
                    onChange(
                        AdjustValues(
                            exposure = 0.1f,
                            contrast = 1.08f,
                            enhance = 0.6f,
                            saturation = 1.1f,
                            sharpness = 0.3f,
                        )
                    )
                }
            )
        }

        // ── Slider rows in the lower area — tonal ones only on API 33+ ──────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.gap12),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each row copies the current values with one field changed, so moving one slider
            // keeps the others as the caller passed them.
            if (supportsAgsl) {
                AdjustSliderRow(
                    label = stringResource(R.string.editor_adjust_exposure),
                    value = values.exposure,
                    onValueChange = { onChange(values.copy(exposure = it)) },
                    valueRange = -1f..1f,
                )
                // Contrast is centred on 1, the value the neutral bake uses, with 0.3 of travel
                // either side.
                AdjustSliderRow(
                    label = stringResource(R.string.editor_adjust_contrast),
                    value = values.contrast,
                    onValueChange = { onChange(values.copy(contrast = it)) },
                    valueRange = 0.7f..1.3f,
                )
                // Saturation also has 1 as its neutral point, matching the base bake, and the
                // range reaches 0 at the low end.
                AdjustSliderRow(
                    label = stringResource(R.string.editor_adjust_saturation),
                    value = values.saturation,
                    onValueChange = { onChange(values.copy(saturation = it)) },
                    valueRange = 0f..2f,
                )
                AdjustSliderRow(
                    label = stringResource(R.string.editor_adjust_sharpness),
                    value = values.sharpness,
                    onValueChange = { onChange(values.copy(sharpness = it)) },
                    valueRange = 0f..1f,
                )
            }
            // Enhance sits outside the API gate, and its value is baked at every API level.
            AdjustSliderRow(
                label = stringResource(R.string.editor_adjust_enhance),
                value = values.enhance,
                onValueChange = { onChange(values.copy(enhance = it)) },
                valueRange = 0f..1f,
            )
        }
    }
}

/** The "Auto" pill: tinted primary fill, primary label, haptic click. */
@Composable
private fun AutoPill(onClick: () -> Unit) {
    // Fixed 36 dp height with only horizontal padding, so the pill's width follows the label text.
    Box(
        modifier = Modifier
            .height(36.dp)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f), Shapes.pill)
            .hapticClickable(onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.editor_adjust_auto),
            color = MaterialTheme.colorScheme.primary,
            style = PhantomTypography.actionButton,
        )
    }
}

/** One slider row: a right-aligned single-line label followed by the slider,
 * whose thumb and track are custom [Box]es. */
@Composable
private fun AdjustSliderRow(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
) {
    // Captured once so the thumb and track lambdas use the same scheme as the label.
    val scheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A fixed 96 dp label column makes every slider start at the same x; longer labels are cut
        // to one line.
        Text(
            text = label,
            modifier = Modifier
                .width(96.dp)
                .padding(end = Spacing.gap8),
            color = scheme.onSurfaceVariant,
            textAlign = TextAlign.End,
            maxLines = 1,
            style = PhantomTypography.actionButton,
        )
        // Takes whatever row width the label leaves, via weight(1f).
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            valueRange = valueRange,
            // Thumb: a thin, fully rounded primary bar as tall as the row.
            thumb = {
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .width(4.dp)
                        .height(28.dp)
                        .clip(Shapes.pill)
                        .background(scheme.primary),
                )
            },
            // Custom two-layer track: a rounded surfaceVariant backdrop with a
            // primary progress bar on top whose width follows the slider value.
            track = { sliderState ->
                val fraction = run {
                    // The fill maps the value into 0..1; e.g. contrast 1.15 in 0.7..1.3 gives 0.45
                    // / 0.6 = 0.75 of the track filled.
                    val rangeSpan = sliderState.valueRange.endInclusive - sliderState.valueRange.start
                    if (rangeSpan > 0f) {
                        ((sliderState.value - sliderState.valueRange.start) / rangeSpan)
                            .coerceIn(0f, 1f)
                    } else {
                        // A zero-width range would divide by zero, so the bar is left empty
                        // instead.
                        0f
                    }
                }
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Backdrop: rounded, surfaceVariant.
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(Shapes.pill)
                            .background(scheme.surfaceVariant),
                    )
                    // Primary progress bar on top, width by `fraction`.
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(fraction = fraction)
                            .clip(Shapes.pill)
                            .background(scheme.primary),
                    )
                }
            },
        )
    }
}
