/*
 * Draws the chat input bar, the voice-recording bar that can take its place, and small helpers for
 * preview sizes, waveform bars and selection sets. ChatComposer hosts a PhantomEditText inside a
 * Compose pill. The EditText owns the text, reports each edit and selection change to
 * PhantomComposerController, and writes its length into a local state. That state drives the
 * border colour, the send/attach swap, the mic button and the length counter. The controller is
 * attached when the view is created and detached when the composable leaves composition.
 * ChatRecordingIndicator renders timer, pulse and bars from its parameters, keeping only the
 * per-bar smoothing state itself.
 */
package org.evvato.sync.ui.components

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch
import kotlin.math.sin
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.hapticCombinedClickable

/**
 * Input bar: a pill with the emoji toggle, the text field and a hold-to-record mic, then a round
 * button that sends when there is text or a queued attachment and opens attachments otherwise;
 * callbacks are only invoked, never interpreted here.
 */
@Composable
fun ChatComposer(
    controller: PhantomComposerController,
    onSend: () -> Unit,
    onAttach: () -> Unit = {},
    showEmojiPicker: Boolean = false,
    onToggleEmoji: () -> Unit = {},
    onSendLongPress: () -> Unit = {},
    onMicHold: () -> Unit = {},
    hasPendingAttachment: Boolean = false,
    onPaperclipPositionY: ((Int) -> Unit)? = null,
    onTextChanged: () -> Unit = {},
) {
    // Local text length, updated from the EditText.
    val charCount = remember { mutableStateOf(0) }
    // hasContent should be true if we have text OR a queued attachment
    val hasContent = charCount.value > 0 || hasPendingAttachment

    val colors = MaterialTheme.colorScheme
    val phantomColors = PhantomTheme.colors
    val isFocused = controller.focused
    // The border lights up in the primary colour as soon as the field has focus, even if it is
    // still empty.
    val borderCol = if (hasContent || isFocused) colors.primary else colors.outlineVariant

    // Character counter: 8000 limit normally, 2000 while a media attachment
    // is pending. Counter color turns red within 100 chars of the limit.
    val maxLen = if (hasPendingAttachment) CAPTION_LIMIT else MESSAGE_HARD_LIMIT
    // The counter appears this many characters before the active cap, e.g. at 7500 characters with
    // no attachment pending.
    val warnAt = if (hasPendingAttachment) 1900 else 7500
    val showCounter = charCount.value >= warnAt
    // With a cap of 2000 the counter stays orange up to 1899 characters and turns red from 1900,
    // since the check is maxLen - 100.
    val counterColor = if (charCount.value >= maxLen - 100) phantomColors.red else phantomColors.orange

    // Small bottom offset while the keyboard is open.
    val density = LocalDensity.current
    // Any non-zero keyboard inset gives the same fixed 4dp lift; the keyboard height itself is not
    // used.
    val imeBottom = if (WindowInsets.ime.getBottom(density) > 0) 4.dp else 0.dp

    // Cap the pill height so very long input scrolls inside it.
    val pillMaxHeight = 300.dp

    // Bottom alignment keeps the side button level with the last line as the pill grows upward.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.screenHorizontal)
            .padding(bottom = imeBottom),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // ── Pill (expands to wrap content) with smiley inside ──
        Column(modifier = Modifier.weight(1f)) {
            // animateContentSize sits before heightIn, so growth from new lines animates and the
            // pill stops at 300dp while the EditText scrolls inside it.
            Row(
                verticalAlignment = Alignment.Bottom,
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 48.dp)
                    .animateContentSize(
                        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 300f)
                    )
                    .clip(Shapes.pill)
                    .background(colors.surfaceContainerLow.copy(alpha = 0.70f))
                    .border(2.dp, borderCol, Shapes.pill)
                    .heightIn(max = pillMaxHeight)
            ) {
            // Smiley button
            Box(
                modifier = Modifier
                    .size(Spacing.circleButtonLarge)
                    .hapticClickable(onClick = onToggleEmoji),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    PhantomIcons.smile,
                    stringResource(R.string.cd_emoji),
                    modifier = Modifier.size(Spacing.iconLarge),
                    tint = if (showEmojiPicker) colors.primary else colors.onSurfaceVariant,
                )
                // Drawn inside the smiley box with the same label and tint as the icon.
                PlaceholderWord(stringResource(R.string.cd_emoji), if (showEmojiPicker) colors.primary else colors.onSurfaceVariant)
            }
            // Composer text lives in a PhantomEditText attached to
            // PhantomComposerController.
            val placeholderStr = stringResource(R.string.composer_placeholder)
            // The colours are turned into ARGB ints here because the AndroidView factory below
            // runs once and has an empty update block. The EditText keeps the colours from its
            // first composition.
            val onSurfaceColor = colors.onSurface.toArgb()
            val onSurfaceVariantColor = colors.onSurfaceVariant.toArgb()
            // Its red, green and blue are reused for the selection highlight below, with the alpha
            // replaced.
            val primaryColor = colors.primary.toArgb()
            // The factory runs once, so the watcher reads the current cap through updated state.
            val currentMaxLen by rememberUpdatedState(maxLen)
            // Release the EditText from the controller when leaving composition.
            DisposableEffect(controller) {
                // detach runs when the composable leaves or when a different controller instance
                // is passed in, pairing with attach in the factory.
                onDispose { controller.detach() }
            }
            // The factory builds the EditText, hooks its focus, selection and text callbacks to
            // the controller, and attaches it to the controller as the last step.
            AndroidView(
                factory = { context ->
                    PhantomEditText(context).apply {
                        // Removing the platform background and padding lets the Compose pill
                        // supply the border, fill and spacing.
                        background = null
                        setPadding(0, 0, 0, 0)
                        // Force theme-aware text colors directly from Compose's
                        // colorScheme.
                        setHintTextColor(onSurfaceVariantColor)
                        // Alpha 90 of 255 keeps the selection highlight translucent over the text.
                        setTextColor(onSurfaceColor)
                        // Selection highlight tinted from the primary color.
                        highlightColor = android.graphics.Color.argb(90,
                            android.graphics.Color.red(primaryColor),
                            android.graphics.Color.green(primaryColor),
                            android.graphics.Color.blue(primaryColor))
                        hint = placeholderStr
                        textSize = 16f
                        // MULTI_LINE makes Enter insert a newline instead of triggering an editor
                        // action. CAP_SENTENCES asks the keyboard to capitalise sentence starts.
                        inputType = InputType.TYPE_CLASS_TEXT or
                                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        // Keep the IME from switching to its fullscreen extract mode.
                        imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        // Scrolling past 300dp happens without a visible scrollbar.
                        isVerticalScrollBarEnabled = false
                        // Save the selection when focus is lost.
                        onFocusChangeListener = android.view.View.OnFocusChangeListener { _, hasFocus ->
                            if (!hasFocus) controller.onSelectionChanged()
                            // The selection is saved before focused turns false, so the controller
                            // records it while the field still counts as focused.
                            controller.focused = hasFocus
                        }
                        // onSelectionChange is a PhantomEditText hook, so each cursor or selection
                        // move is also reported to the controller.
                        onSelectionChange = { controller.onSelectionChanged() }
                        // All work happens in onTextChanged; the before and after hooks are empty.
                        addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                                // The controller is told about every change, including its own
                                // writes and the trim below, before any filtering.
                                controller.onTextChanged()
                                // A null sequence counts as length 0, which hides the counter and
                                // may bring back the mic and paperclip.
                                charCount.value = s?.length ?: 0
                                // Only the user's own edits count as typing, not text the controller sets.
                                if (!controller.isUpdatingFromController()) onTextChanged()
                                val needle = (s ?: "").toString()
                                // Trimming runs inside onTextChanged, so setText re-enters this
                                // watcher with exactly maxLen characters and the length check
                                // stops a second trim. The cap is read through updated state when
                                // the watcher fires, so it follows the current attachment state.
                                if (needle.length > currentMaxLen) {
                                    // Example: pasting into a field capped at 2000 that then holds
                                    // 2050 characters keeps the first 2000 and drops the other 50.
                                    val trimmed = needle.substring(0, currentMaxLen)
                                    // setText re-enters this watcher; guard via length check
                                    // by replacing only when really over the cap. The next
                                    // pass sees needle.length == maxLen and skips.
                                    this@apply.setText(trimmed)
                                    // The cursor is put at the end of the kept text, since setText
                                    // otherwise leaves it at the start.
                                    this@apply.setSelection(trimmed.length)
                                }
                            }
                            override fun afterTextChanged(s: Editable?) {}
                        })
                        // The view is handed to the controller only after all listeners are
                        // installed.
                        controller.attach(this)
                        // Seeds the counter from whatever text the view holds after attach; later
                        // changes come through the watcher.
                        charCount.value = text?.length ?: 0
                    }
                },
                update = {
                    // Single-source model: EditText is owner of content.
                    // Keep update empty to avoid feedback loops.
                },
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.CenterVertically)
                    .padding(start = 0.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            )
            // Foreground mic — visible when text empty and no pending attachment.
            // Hold 400ms: fires onMicHold. Implemented as a raw
            // View.setOnTouchListener, which consumes the touch outright and
            // gives full control over timing and cleanup.
            if (!hasContent) {
                // The pixel size is only for the FrameLayout's own layout params; the Compose
                // modifier below sizes the host to circleButtonLarge.
                val micSizePx = with(LocalDensity.current) { 44.dp.roundToPx() }
                // The touch listener is created once in the factory, so it reads the latest hold
                // callback through this updated state.
                val currentOnMicHold by rememberUpdatedState(onMicHold)
                AndroidView(
                    factory = { context ->
                        android.widget.FrameLayout(context).apply {
                            layoutParams = android.widget.FrameLayout.LayoutParams(micSizePx, micSizePx)
                            // Being clickable lets the frame keep receiving the touch stream. Not
                            // being focusable keeps it from taking focus from the text field.
                            isClickable = true
                            isFocusable = false
                            val iv = android.widget.ImageView(context).apply {
                                setImageResource(R.drawable.ic_mic_24)
                                scaleType = android.widget.ImageView.ScaleType.CENTER
                                // The mic tint is a fixed colour string, not one of the theme
                                // colours used elsewhere in this file.
                                imageTintList = android.content.res.ColorStateList.valueOf(
                                    android.graphics.Color.parseColor("#C2C8C6")
                                )
                            }
                            addView(iv, android.widget.FrameLayout.LayoutParams(
                                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                            ))
                            // One pending hold action per press, shared by the DOWN and UP/CANCEL
                            // branches.
                            var runnable: Runnable? = null
                            setOnTouchListener { _, event ->
                                when (event.action) {
                                    // Press down schedules the hold action; nothing fires on a
                                    // short tap.
                                    android.view.MotionEvent.ACTION_DOWN -> {
                                        runnable = Runnable {
                                            // Haptic feedback and the callback fire together once
                                            // the finger has stayed down for 400ms.
                                            performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
                                            currentOnMicHold()
                                        }
                                        // Returning true from DOWN claims the gesture, so UP and
                                        // CANCEL are delivered here too.
                                        postDelayed(runnable!!, 400)
                                        true
                                    }
                                    // Lifting or cancelling before 400ms removes the pending
                                    // action. After it has already run, only the reference is
                                    // cleared.
                                    android.view.MotionEvent.ACTION_UP,
                                    android.view.MotionEvent.ACTION_CANCEL -> {
                                        // removeCallbacks is a no-op if the runnable already ran
                                        // or was never posted.
                                        runnable?.let { removeCallbacks(it) }
                                        runnable = null
                                        true
                                    }
                                    else -> false
                                }
                            }
                        }
                    },
                    modifier = Modifier.size(Spacing.circleButtonLarge),
                )
            }
        }
        // The counter sits under the pill, right-aligned. Example: 7600 characters with no
        // attachment shows 7600 over the cap in orange.
        if (showCounter) {
            Text(
                text = "${charCount.value}/$maxLen",
                modifier = Modifier.align(Alignment.End).padding(top = 2.dp, end = 4.dp),
                color = counterColor,
                style = PhantomTypography.caption,
            )
        }
        } // close Column

        // ── Paperclip / Send button ──
        // Click animation: scale to 0.9× and back.
        val btnScaleAnim = remember { Animatable(1f) }
        // The scope is tied to this composition, so a press animation still running is cancelled
        // when the composer leaves.
        val scope = rememberCoroutineScope()
        Box(
            modifier = Modifier
                .scale(btnScaleAnim.value)
                .size(Spacing.circleButtonLarge)
                .then(if (onPaperclipPositionY != null) Modifier.onGloballyPositioned { coords: LayoutCoordinates ->
                    val offset = coords.positionInWindow()
                    // The pixel offset is truncated to an Int, not rounded.
                    val y = offset.y.toInt()
                    onPaperclipPositionY(y)
                } else Modifier)
                .clip(CircleShape)
                .background(colors.surfaceContainer.copy(alpha = 0.70f))
                .border(
                    2.dp,
                    if (hasContent) colors.primary else colors.outlineVariant,
                    CircleShape,
                )
                .then(
                    if (hasContent) Modifier.hapticCombinedClickable(
                        onClick = {
                            scope.launch {
                                // Two 50ms steps shrink the button to 0.9 and restore it. They run
                                // in the launched coroutine, so onSend below is called at once,
                                // not after the animation.
                                btnScaleAnim.animateTo(0.9f, tween(50))
                                btnScaleAnim.animateTo(1f, tween(50))
                            }
                            onSend()
                        },
                        onLongClick = onSendLongPress,
                    )
                    else Modifier.hapticClickable(onClick = onAttach),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon follows the same hasContent test as the click handler, so what is shown
            // matches what a tap does.
            if (hasContent) {
                Icon(
                    PhantomIcons.send,
                    stringResource(R.string.cd_send),
                    modifier = Modifier.size(Spacing.iconLarge),
                    tint = colors.primary,
                )
                PlaceholderWord(stringResource(R.string.cd_send), colors.primary)
            } else {
                Icon(
                    PhantomIcons.paperclip,
                    stringResource(R.string.cd_attach),
                    modifier = Modifier.size(Spacing.iconLarge),
                    tint = colors.onSurfaceVariant,
                )
                PlaceholderWord(stringResource(R.string.cd_attach), colors.onSurfaceVariant)
            }
        }
    }
}

/**
 * Recording UI — replaces composer during voice recording.
 *
 * Live amplitude bars modulate in width with mic input. Internal per-bar
 * state is tracked as an exponential moving average so each bar has
 * momentum — they ease into new targets instead of snapping. A per-bar
 * sinusoidal "life" motion rides on top so the bars don't visually stall
 * when amplitude input is briefly flat.
 */
@Composable
fun ChatRecordingIndicator(
    timeRemaining: Int,
    amplitude: Float,
    isPaused: Boolean,
    onSend: () -> Unit,
    onSendLongPress: () -> Unit = {},
    onCancel: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val phantomColors = PhantomTheme.colors

    // Alpha moves from 1 to 0.3 over 1000ms and back, repeating. While paused the dot uses a fixed
    // 0.4 instead.
    val pulseAlpha by rememberInfiniteTransition(label = "rec-pulse")
        .animateFloat(1f, 0.3f, infiniteRepeatable(tween(1000), RepeatMode.Reverse), label = "dot-alpha")

    // The border is red while recording and primary while paused, both at 0.37 alpha.
    val borderColor = if (isPaused) colors.primary.copy(alpha = 0.37f) else phantomColors.red.copy(alpha = 0.37f)

    // Small bottom offset while the keyboard is open.
    val density = LocalDensity.current
    val imeBottom = if (WindowInsets.ime.getBottom(density) > 0) 4.dp else 0.dp

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.screenHorizontal)
            .padding(top = 8.dp, bottom = imeBottom),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // ── Recording pill ──
        Row(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(Shapes.pill)
                .background(colors.surfaceContainerLow.copy(alpha = 0.70f))
                .border(2.dp, borderColor, Shapes.pill),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Trash
            Box(Modifier.size(Spacing.circleButtonLarge).hapticClickable(onClick = onCancel), contentAlignment = Alignment.Center) {
                Icon(PhantomIcons.trash2, stringResource(R.string.ctx_delete), Modifier.size(Spacing.iconLarge), tint = phantomColors.red)
                // Drawn after the trash icon with the same label and red tint.
                PlaceholderWord(stringResource(R.string.ctx_delete), phantomColors.red)
            }
            // Red dot
            Box(Modifier.size(8.dp).clip(CircleShape).background(phantomColors.red.copy(alpha = if (isPaused) 0.4f else pulseAlpha)))
            Spacer(Modifier.width(6.dp))
            // Timer
            Text(
                String.format("%d:%02d", timeRemaining / 60, timeRemaining % 60),
                color = if (timeRemaining <= 10) phantomColors.red else colors.onSurface,
                style = PhantomTypography.mono.copy(fontSize = 13.sp),
            )
            Spacer(Modifier.width(6.dp))
            // Live waveform — amplitude-driven bars with per-bar momentum.
            // Each bar maintains its own EMA so it eases toward the current
            // mic level instead of snapping per-frame.
            val amp = (amplitude * 6f).coerceAtMost(1f)
            val bars = 5
            // Per-bar EMA state — wiggly "eases in, eases out".
            val barValues = remember { MutableList(bars) { 0f } }
            // Stable per-bar phase offset so each bar "lives" on its own cycle.
            val phases = remember { listOf(1.17f, 0.73f, 1.41f, 0.59f, 1.89f) }
            // Per-bar smoothing factor: higher = slower response (more momentum).
            val smoothFactors = listOf(0.18f, 0.25f, 0.20f, 0.30f, 0.22f)
            // Every bar keeps at least 8% of the column width, so bars never vanish even at
            // silence or while paused.
            val barMin = listOf(0.08f, 0.08f, 0.08f, 0.08f, 0.08f)

            // Amplitude mapping with a sinusoidal wobble for liveness.
            if (!isPaused) {
                // tick advances by 1 every 60ms of monotonic time, making the wobble depend on
                // elapsed time rather than on how often this runs.
                val tick = (System.nanoTime() / 60_000_000L).toFloat()

                for (i in 0 until bars) {
                    // Sine mapped into 0..1; each bar's phase value sets its own cycle speed.
                    val wobble = sin(phases[i] * tick) * 0.5f + 0.5f
                    // Example with phase 1.41 and amp 0.6: wobble 1 gives 0.846, wobble 0 gives
                    // 0.15 × 0.6 × 1.41 ≈ 0.127. The phase also scales size, so a bar with phase
                    // above 1 hits the cap sooner.
                    val target = ((0.85f * wobble + 0.15f) * amp * phases[i]).coerceIn(0f, 1f)
                    // Example with factor 0.18, old value 0 and target 0.846: the new value is
                    // 0.82 × 0.846 ≈ 0.694.
                    barValues[i] = barValues[i] * smoothFactors[i] + (1f - smoothFactors[i]) * target
                }
            }

            Column(
                modifier = Modifier.weight(1f).height(28.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.Start,
            ) {
                // The bar count is fixed at 5, so each animateFloatAsState call keeps the same
                // position across recompositions.
                for (i in 0 until bars) {
                    // Interpolate widths as fraction of container (0.08..1.0) so
                    // bars grow/shrink smoothly instead of snapping.
                    val targetPct = if (isPaused) barMin[i]
                        else barValues[i].coerceAtLeast(barMin[i])
                    // The spring adds a second layer of easing on top of the smoothing. While
                    // paused it is softer and slower (damping 0.7, low stiffness); while recording
                    // it is bouncier and stiffer.
                    val animatedPct by animateFloatAsState(
                        targetValue = targetPct,
                        animationSpec = spring(
                            dampingRatio = if (isPaused) 0.7f else 0.45f,
                            stiffness = if (isPaused) Spring.StiffnessLow else 1200f,
                        ),
                        label = "eq-bar-$i",
                    )
                    // animatedPct is a fraction of the column width, left-aligned. A value of 0.5
                    // draws a 3dp bar across half the waveform area.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(animatedPct)
                            .height(3.dp)
                            .clip(RoundedCornerShape(1.5.dp))
                            .background(
                                if (isPaused) colors.primary.copy(alpha = 0.35f)
                                else phantomColors.red.copy(alpha = 0.9f),
                            ),
                    )
                }
            }
            // Mic indicator circle — reflects the pause state.
            Box(
                modifier = Modifier.size(Spacing.circleButtonLarge),
                contentAlignment = Alignment.Center,
            ) {
                // The inner circle only reflects the pause state: red fill and border while
                // recording, neutral while paused. It has no click handler here.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(
                            if (isPaused) colors.surfaceContainerHigh.copy(alpha = 0.70f)
                            else phantomColors.red.copy(alpha = 0.15f),
                        )
                        .border(
                            2.dp,
                            if (isPaused) colors.outlineVariant
                            else phantomColors.red,
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The description names a record toggle, yet the code attaches no handler to
                    // this badge.
                    Icon(
                        PhantomIcons.mic,
                        stringResource(R.string.cd_record_toggle),
                        Modifier.size(Spacing.circleButtonIconSmall),
                        tint = if (isPaused) colors.onSurfaceVariant else phantomColors.red,
                    )
                    PlaceholderWord(stringResource(R.string.cd_record_toggle), if (isPaused) colors.onSurfaceVariant else phantomColors.red)
                }
            }
        }

        // ── Send button ──
        Box(
            modifier = Modifier
                .size(Spacing.circleButtonLarge)
                .clip(CircleShape)
                .background(colors.primary.copy(alpha = 0.07f))
                .border(2.dp, colors.primary, CircleShape)
                .hapticCombinedClickable(
                    onClick = onSend,
                    onLongClick = onSendLongPress,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(PhantomIcons.send, stringResource(R.string.cd_send), Modifier.size(Spacing.iconLarge), tint = colors.primary)
            PlaceholderWord(stringResource(R.string.cd_send), colors.primary)
        }
    }
}

/**
 * Byte count as a short label with binary units: 1023 gives 1023B, 1536 gives 1.5KB, 1048576 gives
 * 1.0MB. Negative values fall into the bytes branch.
 */
fun formatPreviewSize(bytes: Long): String = when {
    bytes < 1024 -> "${bytes}B"
    // String.format uses the default locale, so the decimal separator can be a comma on some
    // devices.
    bytes < 1024 * 1024 -> "%.1fKB".format(bytes / 1024.0)
    else -> "%.1fMB".format(bytes / (1024.0 * 1024.0))
}

/**
 * Reduces a sample list to targetBars values by averaging consecutive buckets.
 */
fun downsampleWaveform(samples: List<Float>, targetBars: Int): List<Float> {
    // With no samples, a flat row of 0.5 values is returned so a bar view still has something to
    // draw.
    if (samples.isEmpty()) return List(targetBars) { 0.5f }
    // Shorter input is returned unchanged, not padded, so the result can have fewer than
    // targetBars entries.
    if (samples.size <= targetBars) return samples
    // Example: 10 samples and 4 bars give step 2.5, so the buckets are [0,2), [2,5), [5,7) and
    // [7,10). With step above 1 every bucket holds at least one sample.
    val step = samples.size.toFloat() / targetBars
    return (0 until targetBars).map { i ->
        val start = (i * step).toInt()
        // minOf guards the last bucket against float rounding that could push its end past the
        // list size.
        val end = minOf(((i + 1) * step).toInt(), samples.size)
        // The 0.5 fallback matches the empty-input value and covers a bucket with no samples.
        if (start < end) samples.subList(start, end).average().toFloat() else 0.5f
    }
}

/**
 * Returns a new set with id added if absent or removed if present; the input set is left as it
 * was.
 */
fun toggleSelection(current: Set<String>, id: String): Set<String> =
    if (id in current) current - id else current + id
