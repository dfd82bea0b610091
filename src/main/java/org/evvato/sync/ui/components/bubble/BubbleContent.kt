/*
 * Renders one chat message bubble in Jetpack Compose. BubbleContent first works out the effective
 * attachments, the burn and ephemeral flags, the shape and the fill from its parameters. It then
 * lays out a column holding the optional sender label, the forwarded tag, the reply quote, a photo
 * mosaic or a single attachment, the body, and a footer with reactions, a countdown, the edited
 * tag, the time and the delivery status. During layout the bubble records its root position, and
 * drawBubbleBackdrop uses it to crop the matching region of a shared blurred image supplied
 * through composition locals. AttachmentContent draws the non-mosaic attachment, and voice notes
 * move their timestamp and reactions outside the pill.
 */
package org.evvato.sync.ui.components.bubble

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.mohamedrejeb.richeditor.model.RichTextState
import com.mohamedrejeb.richeditor.ui.BasicRichTextEditor
import kotlinx.coroutines.delay
import org.evvato.sync.R
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.EphemeralTtl
import org.evvato.sync.data.model.MessageStatus
import org.evvato.sync.data.model.ReplyTo
import org.evvato.sync.ui.components.LocalBlurredHex
import org.evvato.sync.ui.components.LocalFullHeight
import org.evvato.sync.ui.components.LocalFullWidth
import org.evvato.sync.ui.components.MessageStatusIcon
import org.evvato.sync.ui.components.QuickReactionBar
import org.evvato.sync.ui.components.rememberEmojiInlineText
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.hapticCombinedClickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Draws one message bubble. showTimestamp also counts as "last in group", so it picks the tail
 * corner shape and decides whether the footer, the failure notice and the voice side column
 * appear. The click callbacks are called with ?.invoke or behind null checks, so leaving one null
 * turns that gesture into a no-op. Burn-on-read reveal state is held locally, so callers only
 * learn of a burn through onBurnAfterListen.
 */
@Composable
fun BubbleContent(
    text: String,
    timestamp: Long,
    isMine: Boolean,
    modifier: Modifier = Modifier,
    isFirstInGroup: Boolean = true,
    showTimestamp: Boolean = true,
    burned: Boolean = false,
    burnOnRead: Boolean = false,
    ttl: EphemeralTtl = EphemeralTtl.OFF,
    expiresAt: Long? = null,
    isForwarded: Boolean = false,
    editedAt: Long? = null,
    status: MessageStatus = MessageStatus.SENT,
    attachment: Attachment? = null,
    attachments: List<Attachment> = emptyList(),
    replyTo: ReplyTo? = null,
    reactions: Map<String, List<String>> = emptyMap(),
    senderLabel: String? = null,
    showReactionBar: Boolean = false,
    onToggleReactionBar: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onReactionClick: ((String) -> Unit)? = null,
    onReactionLongClick: ((String) -> Unit)? = null,
    onImageClick: ((url: String) -> Unit)? = null,
    onImageLongPress: ((url: String) -> Unit)? = null,
    onReplyClick: ((String) -> Unit)? = null,
    onBurnAfterListen: (() -> Unit)? = null,
    onShowReaders: (() -> Unit)? = null,
    photoSelectionMode: Boolean = false,
    selectedPhotoUrls: Set<String> = emptySet(),
    isRich: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    val phantomColors = PhantomTheme.colors
    // The blurred image and the full width and height from the composition locals form one set:
    // the width and height are the pixel space that the image is scaled from, and
    // drawBubbleBackdrop divides by them to map bubble coordinates into image pixels.
    val blurredHex = LocalBlurredHex.current
    val fullWidth = LocalFullWidth.current
    val fullHeight = LocalFullHeight.current
    // Written by onGloballyPositioned and read inside drawBehind, so when the bubble moves (for
    // example while scrolling) the backdrop is redrawn over the new spot without recomposing the
    // bubble.
    var bubblePosition by remember { mutableStateOf(Offset.Zero) }

    // The width cap comes from the device's configured screen width in dp, not from the parent's
    // measured width, so it stays the same whatever container holds the bubble.
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    val maxWidth = screenWidth * Spacing.BUBBLE_MAX_WIDTH_FRACTION

    // Callers pass either `attachments` or the legacy single `attachment`.
    // Mosaic only kicks in for two or more Image attachments.
    val effectiveAttachments = remember(attachments, attachment) {
        // A non-empty list always wins and the legacy single attachment is then ignored; with
        // neither, listOfNotNull yields an empty list and the bubble is treated as text-only.
        if (attachments.isNotEmpty()) attachments
        else listOfNotNull(attachment)
    }
    // Keeps only images, in their original order; remembered so the filter reruns only when the
    // effective list changes.
    val mosaicImages = remember(effectiveAttachments) {
        effectiveAttachments.filterIsInstance<Attachment.Image>()
    }
    // Example: one image gives a size of 1, so it is not a mosaic and goes to the
    // single-attachment path; three images give a mosaic of all three.
    val isMosaic = mosaicImages.size > 1
    // Single-tile attachment used by the legacy render path (one image, voice, etc.).
    val singleAttachment = if (isMosaic) null else effectiveAttachments.firstOrNull()

    // Burn handling applies only to received messages that are not yet burned. Your own
    // burn-on-read messages are never masked, and once burned becomes true the reveal timer below
    // stops being composed.
    val burnActive = burnOnRead && !isMine && !burned
    // Burn-on-read text stays masked until tap-to-reveal.
    var textRevealed by remember { mutableStateOf(false) }
    // Masking applies only to attachment-free messages. When an attachment is present, burnActive
    // is passed to the attachment instead and the text is shown unmasked.
    val burnTextPending = burnActive && effectiveAttachments.isEmpty() && !textRevealed
    // Once revealed, the burn callback fires 5 minutes later.
    if (burnActive && textRevealed && onBurnAfterListen != null) {
        // Keyed on Unit, so the delay starts once when the condition first holds and is not
        // restarted by recomposition. If the condition turns false or the bubble leaves
        // composition first, the coroutine is cancelled and the callback is never called. The
        // lambda captured at start is the one invoked.
        LaunchedEffect(Unit) {
            delay(300_000L)
            onBurnAfterListen()
        }
    }
    // The timestamp is shown only on the last bubble of a group, so the same flag picks the
    // grouped corner shape.
    val isLastInGroup = showTimestamp
    val hasAttachment = effectiveAttachments.isNotEmpty()
    // This is only true on the non-mosaic path, because singleAttachment is null for mosaics.
    val isVoice = singleAttachment is Attachment.Voice
    // Voice notes get a pill; other bubbles get per-corner grouped shapes.
    val innerShape = when {
        // A 50 percent corner radius gives fully rounded ends at any bubble height.
        isVoice -> RoundedCornerShape(50)
        isMine -> Shapes.bubbleMineGrouped(isFirstInGroup, isLastInGroup)
        else -> Shapes.bubbleTheirsGrouped(isFirstInGroup, isLastInGroup)
    }
    // Unlike burnActive, this includes your own and already-burned burn-on-read messages, so they
    // keep the orange tint.
    val isEphemeral = burnOnRead || ttl != EphemeralTtl.OFF || expiresAt != null
    // Only results from 1 to 3 qualify a bubble for emoji-only display; the count also picks the
    // font size further down.
    val emojiCount = countEmojisOnly(text)
    // Emoji-only bubble: 1–3 emoji, no attachments, not burned, no reply, not
    // forwarded. Drawn on the chat background without the bubble fill.
    val isEmojiOnly = !hasAttachment && !burned &&
        emojiCount in 1..3 && replyTo == null && !isForwarded
    // The first match wins. Example: an ephemeral voice note gets the orange tint rather than the
    // voice tint, and an emoji-only message stays transparent even if it is ephemeral.
    val bgColor = when {
        isEmojiOnly -> Color.Transparent
        // Tints stay translucent; the backdrop composites them over the surface only when no
        // blurred image is drawn.
        isEphemeral -> phantomColors.orange.copy(alpha = 0.2f)
        // Voice notes: flat on-surface tint, the same for both directions.
        isVoice -> colors.onSurface.copy(alpha = 0.1f)
        // Both direction colours use the same 0.32 alpha, so they differ only in hue; the backdrop
        // decides what shows through.
        isMine -> phantomColors.bubbleMineTop.copy(alpha = 0.32f)
        else -> phantomColors.bubbleTheirsTop.copy(alpha = 0.32f)
    }
    // The body uses onSurface in both directions, so readability rests on the translucent fills
    // staying light.
    val textColor = colors.onSurface

    // The left and right padding values are read as for left-to-right and then applied as start
    // and end, which Compose mirrors in right-to-left layouts.
    Column(
        modifier = modifier
            .fillMaxWidth()
            // 4dp above the first bubble of a group, 1dp between bubbles within it.
            .padding(
                start = Spacing.bubbleWrapperPadding.calculateLeftPadding(LayoutDirection.Ltr),
                top = if (isFirstInGroup) 4.dp else 1.dp,
                end = Spacing.bubbleWrapperPadding.calculateRightPadding(LayoutDirection.Ltr),
                bottom = 1.dp,
            )
    ) {
    // Row carrying the bubble and, for voice notes, the side timestamp column.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
    ) {
        // For a last voice note, the outer row takes the width cap and the pill takes weight(1f),
        // so the side timestamp column always fits inside maxWidth.
        val voiceWrapped = isVoice && showTimestamp
        // Vertical centring keeps the side timestamp column level with the middle of the pill.
        Row(
            modifier = if (voiceWrapped) Modifier.widthIn(max = maxWidth) else Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ── Bubble ──
            Box(
                modifier = (if (voiceWrapped) Modifier.weight(1f) else Modifier)
                    .graphicsLayer { clip = false }
            ) {
                // Stacks the bubble column and, when burned, the badge centred over it.
                Box {
                    // The order of modifiers matters. Clip comes before drawBehind so the backdrop
                    // follows the shape, and position is recorded before the draw that reads it.
                    // Padding comes after the background so the fill covers it. Alpha comes last,
                    // so the burned fade affects the content but not the backdrop.
                    Column(
                        modifier = Modifier
                            .then(if (voiceWrapped) Modifier.fillMaxWidth() else Modifier.widthIn(max = maxWidth))
                            .onGloballyPositioned { coords ->
                                bubblePosition = coords.positionInRoot()
                            }
                            .then(
                                if (isEmojiOnly) {
                                    // Emoji-only bubbles skip the backdrop entirely, so the big
                                    // emoji sit directly on the chat background.
                                    Modifier.clip(innerShape).background(Color.Transparent)
                                } else {
                                    // Runs in the draw phase and reads bubblePosition there, so
                                    // only drawing is invalidated when the position changes.
                                    Modifier.clip(innerShape).drawBehind {
                                        drawBubbleBackdrop(
                                            blurredHex, fullWidth, textColor, colors,
                                            fullHeight, bgColor, bubblePosition,
                                        )
                                    }
                                }
                            )
                            .hapticCombinedClickable(
                                onClick = {},
                                onLongClick = { onLongClick?.invoke() },
                            )
                            .padding(if (hasAttachment) Spacing.bubbleAttachmentPadding else Spacing.bubbleTextPadding)
                            .then(if (burned) Modifier.alpha(0.6f) else Modifier)
                    ) {
                        // The sender label gets horizontal inset only with attachments, because
                        // the attachment padding is smaller than the text padding.
                        if (senderLabel != null) {
                            Text(
                                text = senderLabel,
                                modifier = Modifier
                                    .padding(bottom = 2.dp)
                                    .then(if (hasAttachment) Modifier.padding(horizontal = 6.dp) else Modifier),
                                color = colors.primary,
                                style = PhantomTypography.uiLabel.copy(
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                ),
                            )
                        }
                        // The forwarded icon and label share onSurfaceVariant so they read as
                        // metadata rather than content.
                        if (isForwarded) {
                            val fwdColor = colors.onSurfaceVariant
                            Row(
                                modifier = Modifier.padding(bottom = 2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    imageVector = PhantomIcons.Forward,
                                    contentDescription = stringResource(R.string.cd_forwarded),
                                    modifier = Modifier.size(10.dp).padding(end = 2.dp),
                                    tint = fwdColor,
                                )
                                Text(
                                    text = stringResource(R.string.forwarded_label),
                                    color = fwdColor,
                                    style = PhantomTypography.uiLabel.copy(
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Medium,
                                    ),
                                )
                            }
                        }
                        // Quoted reply preview above the body.
                        if (replyTo != null) {
                            // A tap on the quote reports the quoted message id and does nothing
                            // when onReplyClick is null.
                            ReplyQuote(replyTo, isMine, hasAttachment) {
                                onReplyClick?.invoke(replyTo.id)
                            }
                        }
                        // The mosaic receives burnActive, not the raw burnOnRead, so your own
                        // images are never blurred.
                        if (isMosaic) {
                            PhotoMosaic(
                                images = mosaicImages,
                                burnOnRead = burnActive,
                                onImageClick = onImageClick,
                                onImageLongPress = onImageLongPress,
                                selectedUrls = selectedPhotoUrls,
                                selectionMode = photoSelectionMode,
                            )
                        } else if (singleAttachment != null) {
                            // Receives burnActive and the burn callback; the long-press and
                            // selection parameters go only to the mosaic.
                            AttachmentContent(
                                singleAttachment,
                                isMine,
                                onImageClick,
                                burnActive,
                                onBurnAfterListen,
                            )
                        }
                        // The order decides the body. Burned beats the masked text, which beats
                        // emoji-only, then rich, then plain. Blank non-burned text with no mask
                        // renders no body at all.
                        if (burned) {
                            BurnedContent()
                        } else if (burnTextPending) {
                            // Blurred text with a flame overlay; tapping reveals it.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .hapticClickable { textRevealed = true }
                            ) {
                                // A blank body becomes "..." so the blurred box still has size and
                                // the tap target still exists.
                                Text(
                                    text = if (text.isBlank()) "..." else text,
                                    modifier = Modifier
                                        .blur(16.dp)
                                        .then(if (hasAttachment) Modifier.padding(horizontal = 6.dp) else Modifier),
                                    color = textColor,
                                    style = PhantomTypography.bodyText,
                                )
                                // matchParentSize makes the flame layer cover exactly the blurred
                                // text, without adding to the Box's measured size.
                                Box(
                                    modifier = Modifier.matchParentSize(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        imageVector = PhantomIcons.Flame,
                                        contentDescription = null,
                                        modifier = Modifier.size(Spacing.iconLarge),
                                        tint = phantomColors.red.copy(alpha = 0.7f),
                                    )
                                }
                            }
                        } else if (isEmojiOnly) {
                            // Fewer emoji are drawn larger: one at 84sp, two at 44sp, three at
                            // 36sp. The line height is 1.2 times that, so one emoji gets about
                            // 100.8sp.
                            val emojiFontSize = when (emojiCount) {
                                1 -> 84.sp
                                2 -> 44.sp
                                else -> 36.sp
                            }
                            // The text is trimmed so surrounding whitespace doesn't affect the
                            // single-line emoji layout.
                            val (annotated, inline) = rememberEmojiInlineText(text.trim(), emojiFontSize, 1, true)
                            Text(
                                text = annotated,
                                fontSize = emojiFontSize,
                                lineHeight = emojiFontSize * 1.2f,
                                inlineContent = inline,
                            )
                        } else if (isRich && text.isNotBlank()) {
                            // Rich bubble: rendered through a read-only BasicRichTextEditor;
                            // falls back to plain text when the HTML can't be parsed.
                            val richState = remember(text) {
                                // Keyed on text, so HTML is parsed once per distinct body and a
                                // changed body builds a fresh state.
                                RichTextState().apply {
                                    try {
                                        setHtml(text)
                                    } catch (e: Exception) {
                                        setText(text)
                                    }
                                }
                            }
                            // Both disabled and read-only, so the editor only displays the content
                            // and takes no input.
                            BasicRichTextEditor(
                                state = richState,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(if (hasAttachment) Modifier.padding(horizontal = 6.dp) else Modifier),
                                enabled = false,
                                readOnly = true,
                                textStyle = PhantomTypography.bodyText.copy(color = textColor),
                            )
                        } else if (text.isNotBlank()) {
                            // The inline content is sized at the body font size so embedded emoji
                            // match the surrounding text.
                            val (annotated, inline) = rememberEmojiInlineText(
                                text,
                                PhantomTypography.bodyText.fontSize,
                                1,
                            )
                            Text(
                                text = annotated,
                                modifier = if (hasAttachment) Modifier.padding(horizontal = 6.dp) else Modifier,
                                color = textColor,
                                inlineContent = inline,
                                style = PhantomTypography.bodyText,
                            )
                        }
                        // Voice notes are excluded because their time and status sit in the side
                        // column instead.
                        if (showTimestamp && !isVoice) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 2.dp)
                                    .then(if (hasAttachment) Modifier.padding(horizontal = 6.dp) else Modifier),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The reactions sit at the start; the weighted Spacer pushes the
                                // metadata group to the end even when there are none.
                                if (reactions.isNotEmpty()) {
                                    ReactionRow(reactions, onReactionClick, onReactionLongClick)
                                }
                                Spacer(Modifier.weight(1f))
                                // Tapping the time and status cluster toggles the quick reaction
                                // bar.
                                Row(
                                    modifier = Modifier.hapticClickable { onToggleReactionBar?.invoke() },
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // An absolute expiry takes priority over ttl, so a message
                                    // with both shows the ticking countdown, not the static flame.
                                    if (expiresAt != null) {
                                        // Seeded once with no key; the effect below overwrites it
                                        // right away on start, so a changed expiresAt is reflected
                                        // as soon as the new effect runs.
                                        var remainingMs by remember {
                                            mutableLongStateOf(expiresAt - System.currentTimeMillis())
                                        }
                                        // Tick once a second until the message expires.
                                        LaunchedEffect(expiresAt) {
                                            // The stored value is updated before the check.
                                            // Example: 2,500 ms left gives ticks at 2,500, 1,500
                                            // and 500, then a final value of -500 that stops the
                                            // loop and stays displayed.
                                            while (true) {
                                                remainingMs = expiresAt - System.currentTimeMillis()
                                                if (remainingMs <= 0L) break
                                                delay(1000L)
                                            }
                                        }
                                        Icon(
                                            imageVector = PhantomIcons.Timer,
                                            contentDescription = stringResource(R.string.cd_ephemeral),
                                            modifier = Modifier.size(10.dp),
                                            tint = phantomColors.orange,
                                        )
                                        Text(
                                            text = formatCountdown(remainingMs),
                                            color = phantomColors.orange,
                                            style = PhantomTypography.monoMicro,
                                        )
                                    } else if (ttl != EphemeralTtl.OFF) {
                                        // A ttl with no known expiry time shows only a small flame
                                        // and no countdown.
                                        Icon(
                                            imageVector = PhantomIcons.Flame,
                                            contentDescription = stringResource(R.string.cd_ephemeral),
                                            modifier = Modifier.size(9.dp),
                                            tint = phantomColors.orange,
                                        )
                                    }
                                    // Only the presence of editedAt matters; its value is not
                                    // shown.
                                    if (editedAt != null) {
                                        Text(
                                            text = stringResource(R.string.edited_label),
                                            color = colors.onSurfaceVariant,
                                            style = PhantomTypography.caption,
                                        )
                                    }
                                    // The time comes from the message timestamp, not from
                                    // editedAt.
                                    Text(
                                        text = formatBubbleTime(timestamp),
                                        color = colors.onSurfaceVariant,
                                        style = PhantomTypography.timestamp,
                                    )
                                    // Status is shown only on your own messages, and the icon
                                    // becomes tappable for the readers list only when
                                    // onShowReaders is given.
                                    if (isMine) {
                                        val statusIconModifier = if (onShowReaders != null) {
                                            Modifier.hapticClickable { onShowReaders() }
                                        } else {
                                            Modifier
                                        }
                                        MessageStatusIcon(status, statusIconModifier, phantomColors.green)
                                    }
                                }
                            }
                        }
                        // Shown under the footer of the last bubble of a group, voice notes
                        // included, but only for your own messages.
                        if (showTimestamp && isMine && status == MessageStatus.FAILED) {
                            Text(
                                text = stringResource(R.string.message_not_delivered),
                                modifier = Modifier
                                    .align(Alignment.End)
                                    .padding(top = 2.dp, end = 12.dp),
                                color = phantomColors.red,
                                style = PhantomTypography.caption.copy(fontSize = 12.sp),
                            )
                        }
                        // On bubbles that are not last in a group, a failure shows a compact error
                        // caption whatever the direction, since those bubbles have no footer.
                        if (!showTimestamp && status == MessageStatus.FAILED) {
                            Row(
                                modifier = Modifier
                                    .align(Alignment.End)
                                    .padding(top = 2.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = stringResource(R.string.error_status),
                                    color = phantomColors.red,
                                    style = PhantomTypography.caption,
                                )
                            }
                        }
                    }
                    // Burned badge centred over the faded bubble.
                    if (burned) {
                        // Aligned in the stacking Box, so the badge is centred over the faded
                        // column, in addition to the inline burned row.
                        Box(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .clip(Shapes.small)
                                .background(phantomColors.burnBadge)
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    imageVector = PhantomIcons.Flame,
                                    contentDescription = stringResource(R.string.cd_burned),
                                    modifier = Modifier.size(12.dp),
                                    tint = phantomColors.orange,
                                )
                                Text(
                                    text = stringResource(R.string.preview_burned),
                                    color = phantomColors.orange,
                                    style = PhantomTypography.caption.copy(
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Medium,
                                    ),
                                )
                            }
                        }
                    }
                }
                // Quick reaction bar floats 48dp above the bubble.
                if (showReactionBar) {
                    // The offset is converted to whole pixels because Popup takes an IntOffset.
                    // Example: at density 2.75, -48dp gives -132 px.
                    val density = LocalDensity.current
                    val offsetY = with(density) { (-48).dp.roundToPx() }
                    // The Popup is placed relative to the enclosing Box, so TopStart plus the
                    // negative offset puts the bar above the bubble's leading top corner.
                    Popup(
                        alignment = Alignment.TopStart,
                        offset = IntOffset(0, offsetY),
                    ) {
                        // Each emoji picked in the bar goes to the same handler as tapping an
                        // existing reaction.
                        QuickReactionBar({ emoji -> onReactionClick?.invoke(emoji) })
                    }
                }
            }
            // Voice notes carry their timestamp beside the pill instead of inside it.
            if (isVoice && showTimestamp) {
                // This side column replaces the in-bubble footer for the last voice note of a
                // group; tapping it toggles the reaction bar.
                Column(
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(start = 8.dp)
                        .hapticClickable { onToggleReactionBar?.invoke() },
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (editedAt != null) {
                            Text(
                                text = stringResource(R.string.edited_label),
                                color = colors.onSurfaceVariant,
                                style = PhantomTypography.caption,
                            )
                        }
                        Text(
                            text = formatBubbleTime(timestamp),
                            color = colors.onSurfaceVariant,
                            style = PhantomTypography.timestamp,
                        )
                        if (isMine) {
                            val statusIconModifier = if (onShowReaders != null) {
                                Modifier.hapticClickable { onShowReaders() }
                            } else {
                                Modifier
                            }
                            MessageStatusIcon(status, statusIconModifier, phantomColors.green)
                        }
                    }
                    // This is the same countdown as in the footer, with its own remembered state.
                    // The footer branch needs !isVoice and this one needs isVoice, so only one of
                    // them exists for a given bubble.
                    if (expiresAt != null) {
                        var remainingMs by remember {
                            mutableLongStateOf(expiresAt - System.currentTimeMillis())
                        }
                        // Tick once a second until the message expires.
                        LaunchedEffect(expiresAt) {
                            while (true) {
                                remainingMs = expiresAt - System.currentTimeMillis()
                                if (remainingMs <= 0L) break
                                delay(1000L)
                            }
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = PhantomIcons.Timer,
                                contentDescription = stringResource(R.string.cd_ephemeral),
                                modifier = Modifier.size(10.dp),
                                tint = phantomColors.orange,
                            )
                            Text(
                                text = formatCountdown(remainingMs),
                                color = phantomColors.orange,
                                style = PhantomTypography.monoMicro,
                            )
                        }
                    } else if (ttl != EphemeralTtl.OFF) {
                        Icon(
                            imageVector = PhantomIcons.Flame,
                            contentDescription = stringResource(R.string.cd_ephemeral),
                            modifier = Modifier.size(9.dp),
                            tint = phantomColors.orange,
                        )
                    }
                }
            }
        }
    }

    // Reactions for voice notes sit below the pill.
    if (isVoice && showTimestamp && reactions.isNotEmpty()) {
        // Aligned to the sender's side and capped at the same width as the bubble.
        Row(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .align(if (isMine) Alignment.End else Alignment.Start)
                .padding(top = 4.dp),
        ) {
            ReactionRow(reactions, onReactionClick, onReactionLongClick)
        }
    }
    }
}

// ── Burn background drawing ──

private fun DrawScope.drawBubbleBackdrop(
    blurredHex: ImageBitmap?,
    fullW: Float,
    textColor: Color,
    colorScheme: ColorScheme,
    fullH: Float,
    bgColor: Color,
    bubblePosition: Offset,
) {
    // The width check keeps the scale division below from dividing by zero. Without a blurred
    // image, only the composited tint at the end is drawn.
    if (blurredHex != null && fullW > 0f) {
        drawRect(color = textColor.copy(alpha = 0f))
        // Dims the area with the background at 60% before the blurred image is laid over it.
        drawRect(color = colorScheme.background.copy(alpha = 0.6f))
        // The scale maps screen pixels to image pixels. Example: a 270-pixel-wide image for a
        // 1080-pixel width gives a scale of 0.25, so a bubble at x = 400 samples from x = 100.
        val scaleX = blurredHex.width.toFloat() / fullW
        val scaleY = blurredHex.height.toFloat() / fullH
        // Crop the part of the blurred image that lies under the bubble
        val position = bubblePosition
        // Each axis is clamped to a valid pixel of the image, so a bubble partly off screen still
        // samples from the edge.
        val imageOffset = IntOffset(
            (position.x * scaleX).toInt()
                .coerceIn(0, (blurredHex.width - 1).coerceAtLeast(0)),
            (position.y * scaleY).toInt()
                .coerceIn(0, (blurredHex.height - 1).coerceAtLeast(0)),
        )
        // The crop size follows the bubble size times the scale, kept between 1 and what remains
        // past the offset. Example: a 600 px bubble at scale 0.25 wants 150 px, but from x = 200
        // in a 270 px image only 70 px remain.
        val w = (size.width * scaleX).toInt()
            .coerceIn(1, (blurredHex.width - imageOffset.x).coerceAtLeast(1))
        val h = (size.height * scaleY).toInt()
            .coerceIn(1, (blurredHex.height - imageOffset.y).coerceAtLeast(1))
        // The crop is stretched to the bubble's size and drawn at half opacity.
        drawImage(
            image = blurredHex,
            srcOffset = imageOffset,
            srcSize = IntSize(w, h),
            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            alpha = 0.5f,
        )
    }
    // Over the image the tint stays translucent. Without the image it is composited over the
    // surface, so a 0.32-alpha bubble colour becomes an opaque blend and doesn't show the chat
    // behind it.
    drawRect(
        color = if (blurredHex != null && fullW > 0f) bgColor else bgColor.compositeOver(colorScheme.surface),
    )
}

// ── Burned view ──

@Composable
private fun BurnedContent() {
    // Replaces the body of a burned message; it uses the body text style so it fits where the text
    // would have been.
    val colorScheme = MaterialTheme.colorScheme
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = PhantomIcons.flame,
            contentDescription = stringResource(R.string.cd_burned),
            modifier = Modifier.size(13.dp),
            tint = colorScheme.onSurfaceVariant,
        )
        Text(
            text = stringResource(R.string.preview_burned),
            color = colorScheme.onSurfaceVariant,
            style = PhantomTypography.bodyText,
        )
    }
}

/**
 * Draws one attachment by subtype. Only images are drawn inline here; the other types go to their
 * own cards. burnOnRead here means "mask now", since callers pass the already-gated burnActive.
 */
@Composable
@Suppress("DEPRECATION")
fun AttachmentContent(
    attachment: Attachment,
    isMine: Boolean,
    onImageClick: ((String) -> Unit)? = null,
    burnOnRead: Boolean = false,
    onBurnAfterListen: (() -> Unit)? = null,
) {
    // Used as a statement, so any subtype not matched below draws nothing.
    when (attachment) {
        is Attachment.Image -> {
            val configuration = LocalConfiguration.current
            // The height cap is half the screen height. Example: an 800dp-tall screen caps images
            // at 400dp, and FillWidth lets taller images be cut off by the clip.
            val maxHeight = (configuration.screenHeightDp * 0.5f).dp

            Box {
                val context = LocalContext.current
                // Asks Coil to decode at an 800-pixel target instead of full resolution and to
                // fade the image in over 200 ms once loaded.
                val request = ImageRequest.Builder(context)
                    .data(attachment.dataUri)
                    .size(800)
                    .crossfade(200)
                    .build()

                @Suppress("DEPRECATION")
                AsyncImage(
                    model = request,
                    contentDescription = attachment.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = maxHeight)
                        .clip(Shapes.imageCard)
                        .then(
                            if (burnOnRead) Modifier.blur(24.dp) else Modifier,
                        )
                        .then(
                            if (onImageClick != null) {
                                // A tap passes the image's data URI, the same string used to load
                                // it, so the viewer can open the same source.
                                Modifier.hapticClickable(onClick = { onImageClick(attachment.dataUri) })
                            } else {
                                Modifier
                            },
                        ),
                    contentScale = ContentScale.FillWidth,
                )
                // The 24dp blur and this flame overlay have no reveal tap of their own, so a tap
                // still goes to onImageClick when one is set.
                if (burnOnRead) {
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .clip(Shapes.imageCard),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = PhantomIcons.flame,
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = PhantomTheme.colors.red.copy(alpha = 0.8f),
                        )
                    }
                }
            }
        }
        is Attachment.Document -> {
            // Documents take no burn or click parameters here, so they are never masked.
            DocumentCard(attachment)
        }
        is Attachment.Voice -> {
            // Burn behaviour for voice is delegated: the card reports listening through
            // onBurnAfterListen, which may be null.
            VoiceCard(attachment, burnOnRead = burnOnRead, onBurnAfterListen = onBurnAfterListen)
        }
        is Attachment.Geo -> {
            // Location attachments likewise get no burn masking or click handling from this
            // function.
            GeoCard(attachment)
        }
    }
}
