/*
 * Renders a compact, clickable quote of the message being replied to: a primary-colored bar, the
 * sender's name and a one-line preview, with an optional thumbnail or mic icon at the trailing
 * edge. The preview starts from the quoted text with HTML stripped. When that is blank, a label
 * chosen by the attachment type takes its place. Whether an image URL or a voice, document or geo
 * attachment is present decides the bar height and what appears to the right of the text.
 */
package org.evvato.sync.ui.components.bubble

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.evvato.sync.R
import org.evvato.sync.data.model.ReplyTo
import org.evvato.sync.ui.components.richtext.stripHtmlForPreview
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/** Quoted message inside a conversation bubble. */
@Composable
fun ReplyQuote(
    replyTo: ReplyTo,
    isMine: Boolean,
    hasAttachment: Boolean = false,
    onClick: () -> Unit = {},
) {
    val colorScheme = MaterialTheme.colorScheme
    // The thumbnail depends only on imageUrl being non-null, not on attachmentType, so any quote
    // carrying a URL shows one.
    val hasImage = replyTo.imageUrl != null
    // Used only to pick the bar height below (40 dp versus 28 dp), and true for voice, document or
    // geo even when a caption exists.
    val hasRightContent = hasImage ||
        replyTo.attachmentType in listOf("voice", "document", "geo")
    // A blank result here makes the preview fall back to attachment labels further down.
    val previewText = stripHtmlForPreview(replyTo.text, replyTo.isRich)

    // Modifier order matters: the paddings applied before clip act as an outer margin outside the
    // tinted rounded area, and the click target matches the clipped background. The last padding
    // is inner spacing, with start at 0 so the bar sits flush against the left edge.
    Row(
        modifier = Modifier
            .then(if (hasAttachment) Modifier.padding(horizontal = 6.dp) else Modifier)
            .padding(bottom = 6.dp)
            .clip(Shapes.replyQuote)
            .background(colorScheme.primary.copy(alpha = 0.06f))
            .hapticClickable(onClick = onClick)
            .padding(start = 0.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Primary color bar
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(if (hasRightContent) 40.dp else 28.dp)
                .background(colorScheme.primary),
        )
        Spacer(modifier = Modifier.width(Spacing.gap8))
        // The weight lets the text column take the leftover width, so the fixed-size thumbnail or
        // icon keeps its room and long text ellipsizes instead.
        Column(modifier = Modifier.weight(1f)) {
            // A null nickname falls back to the raw from value.
            val displayName = replyTo.fromNickname ?: replyTo.from
            Text(
                text = displayName,
                style = PhantomTypography.caption.copy(fontWeight = FontWeight.Bold),
                color = colorScheme.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // Branch order makes real text win over any attachment label, and take(80) trims long
            // text before the one-line ellipsis applies.
            val preview = when {
                previewText.isNotBlank() ->
                    previewText.take(80)
                replyTo.attachmentType == "image" ->
                    stringResource(R.string.preview_photo)
                replyTo.attachmentType == "voice" -> {
                    // The duration is split into minutes and zero-padded seconds, so 125 becomes
                    // "2:05", and a null duration shows "0:00".
                    val vd = replyTo.voiceDuration ?: 0
                    val mins = vd / 60
                    val secs = vd % 60
                    "%d:%02d".format(mins, secs)
                }
                replyTo.attachmentType == "document" ->
                    stringResource(R.string.storage_documents)
                replyTo.attachmentType == "geo" ->
                    stringResource(R.string.preview_location)
                else -> ""
            }

            // The leading icon row appears only for voice, document or geo quotes without a
            // caption. Image quotes rely on the thumbnail instead, and captioned voice quotes get
            // the trailing mic further down.
            if (replyTo.attachmentType in listOf("voice", "document", "geo")
                && previewText.isBlank()
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = when (replyTo.attachmentType) {
                            "voice" -> PhantomIcons.mic
                            "document" -> PhantomIcons.fileText
                            "geo" -> PhantomIcons.mapPin
                            else -> PhantomIcons.fileText
                        },
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = colorScheme.onSurfaceVariant,
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // The returned text and inline-content pair are passed together to Text, so
                    // emoji in the preview render through inlineContent. The else branch repeats
                    // this without the icon.
                    val (emojiText, emojiInlineContent) = org.evvato.sync.ui.components.rememberEmojiInlineText(
                        preview, PhantomTypography.subtitle.fontSize,
                    )
                    Text(
                        text = emojiText,
                        inlineContent = emojiInlineContent,
                        style = PhantomTypography.subtitle,
                        color = colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                }
            } else {
                val (emojiText, emojiInlineContent) = org.evvato.sync.ui.components.rememberEmojiInlineText(
                    preview, PhantomTypography.subtitle.fontSize,
                )
                Text(
                    text = emojiText,
                    inlineContent = emojiInlineContent,
                    style = PhantomTypography.subtitle,
                    color = colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
        if (hasImage) {
            Spacer(modifier = Modifier.width(Spacing.gap8))
            // The request uses the composition's Context and a 200 ms crossfade, and the result is
            // cropped to a 36 dp rounded square.
            val imageRequest = coil.request.ImageRequest.Builder(
                androidx.compose.ui.platform.LocalContext.current,
            )
                .data(replyTo.imageUrl)
                .crossfade(200)
                .build()
            AsyncImage(
                model = imageRequest,
                contentDescription = stringResource(R.string.cd_reply_image),
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        // A captioned voice quote skips the leading icon row above, so the mic is shown here at
        // the trailing edge. The hasImage check keeps it from appearing next to a thumbnail.
        if (!hasImage && replyTo.attachmentType == "voice" && previewText.isNotBlank()) {
            // Caption exists, show mic icon instead of thumbnail
            Spacer(modifier = Modifier.width(Spacing.gap8))
            Icon(
                imageVector = PhantomIcons.mic,
                contentDescription = stringResource(R.string.cd_voice),
                modifier = Modifier.size(Spacing.iconSmall),
                tint = colorScheme.primary,
            )
        }
    }
}
