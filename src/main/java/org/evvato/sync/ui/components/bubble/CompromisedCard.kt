/*
 * Renders a full-width red warning card for chat messages flagged as compromised, and supplies the
 * exact-match string check that picks out such messages. A caller can test a message's text with
 * isCompromisedMarker and, on a match, show CompromisedCard with that message's timestamp. The
 * card stacks a shield-and-title header, a body text and the timestamp, with later lines in
 * fainter shades of the same red.
 */
package org.evvato.sync.ui.components.bubble

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing

/**
 * Red-tinted alert card shown in the chat in place of a message that carries
 * the "__compromised" marker.
 */
@Composable
fun CompromisedCard(timestamp: String) {
    // The palette is read once and shared by the fill, the border, the icon and all three texts.
    val phantom = PhantomTheme.colors
    // The outer padding keeps the card 12dp in from each side and 3dp clear of content above and
    // below.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // Modifier order matters here: clipping before the background makes the fill follow the
        // rounded shape. The padding comes last so the content sits 14dp and 12dp inside the 1.5dp
        // border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(Shapes.medium)
                .background(phantom.redDim)
                .border(1.5.dp, phantom.red, Shapes.medium)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null contentDescription marks the icon as decorative, because the title text
                // beside it carries the meaning.
                Icon(
                    imageVector = PhantomIcons.shield,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.circleButtonIconLarge),
                    tint = phantom.red,
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    text = stringResource(R.string.compromised_bubble_title),
                    color = phantom.red,
                    style = PhantomTypography.uiLabelStrong.copy(fontWeight = FontWeight.Bold),
                )
            }
            Spacer(Modifier.height(6.dp))
            // At 0.85 alpha the body reads as secondary to the full-red title.
            Text(
                text = stringResource(R.string.compromised_bubble_body),
                color = phantom.red.copy(alpha = 0.85f),
                lineHeight = 16.sp,
                style = PhantomTypography.subtitle,
            )
            Spacer(Modifier.height(6.dp))
            // The timestamp is shown exactly as passed in, with no formatting. At 0.55 alpha it is
            // the faintest line on the card.
            Text(
                text = timestamp,
                color = phantom.red.copy(alpha = 0.55f),
                style = PhantomTypography.monoSmall,
            )
        }
    }
}

/** True when the message text is the sentinel that marks a compromised-session notice. */
fun isCompromisedMarker(text: String) = text == "__compromised"
