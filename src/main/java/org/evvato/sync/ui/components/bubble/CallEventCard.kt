/*
 * Renders a chat call event as a full-width pill-shaped card instead of a bubble. The encoded call
 * text is parsed once into a type, a video flag and an optional duration, and these choose the
 * icon, its tint and the label. The card shows the icon, then the label, then the timestamp pushed
 * to the far end. isCallEvent checks for the same prefix that the parser strips.
 */
package org.evvato.sync.ui.components.bubble

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/**
 * Display a call event as a metadata card (not a message bubble).
 * Format: __call:{type}[:{duration}], where the duration is two ':'-separated parts shown as-is.
 * type can be: outgoing, incoming, missed (video variants: outgoing_video, incoming_video, missed_video)
 */
@Composable
fun CallEventCard(
    callText: String,
    timestamp: String,
) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    // split always returns at least one element, so rawType is whatever precedes the first colon.
    // For example, "__call:incoming_video:12:05" gives ["incoming_video","12","05"].
    val parts = callText.removePrefix("__call:").split(":")
    val rawType = parts.getOrNull(0) ?: "missed"
    val isVideo = rawType.endsWith("_video")
    val type = rawType.removeSuffix("_video")
    // Only indexes 1 and 2 are joined, so any further colon-separated parts are dropped. In the
    // example above, duration becomes "12:05".
    val duration: String? = if (parts.size >= 3) {
            "${parts[1]}:${parts[2]}"
        } else null

    val isMissed = type == "missed"
    // Only an outgoing call with no duration counts as cancelled. An incoming call with no
    // duration matches none of the labelled directions and reaches the final label branch, which
    // uses the missed text.
    val isCancelled = type == "outgoing" && duration == null
    val hasCompleted = duration != null
    // Missed and cancelled are checked before direction, so they always take the "off" icons even
    // when a duration is present.
    val icon = when {
        isMissed -> if (isVideo) PhantomIcons.videoOff else PhantomIcons.phoneOff
        isCancelled -> if (isVideo) PhantomIcons.videoOff else PhantomIcons.phoneOff
        type == "outgoing" -> if (isVideo) PhantomIcons.video else PhantomIcons.phoneOutgoing
        type == "incoming" -> if (isVideo) PhantomIcons.video else PhantomIcons.phoneIncoming
        else -> PhantomIcons.phone
    }
    val iconColor = when {
        isMissed -> phantom.red
        isCancelled -> phantom.red
        // A call that has a duration and is not missed or cancelled is tinted blue for video and
        // green for voice. Anything else falls back to the neutral colour.
        hasCompleted && isVideo -> phantom.accentBlue
        hasCompleted -> phantom.green
        else -> colorScheme.onSurfaceVariant
    }
    val label = when {
        isMissed -> if (isVideo) stringResource(R.string.call_missed_video) else stringResource(R.string.call_missed)
        isCancelled -> if (isVideo) stringResource(R.string.call_cancelled_video) else stringResource(R.string.call_cancelled)
        type == "outgoing" && duration != null -> "${stringResource(R.string.call_outgoing)} $duration"
        type == "incoming" && duration != null -> "${stringResource(R.string.call_incoming_label)} $duration"
        else -> if (isVideo) stringResource(R.string.call_missed_video) else stringResource(R.string.call_missed)
    }
    // 50 is a percentage of the corner size, which gives fully rounded ends.
    val pillShape = RoundedCornerShape(50)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(pillShape)
                .background(colorScheme.surface)
                .border(width = 2.dp, color = colorScheme.outlineVariant, shape = pillShape)
                .padding(horizontal = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(Spacing.iconLarge),
                tint = iconColor,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = label,
                color = colorScheme.onSurfaceVariant,
                style = PhantomTypography.uiLabel,
            )
            // The weighted spacer takes up the leftover width, which pushes the timestamp to the
            // right edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = timestamp,
                color = colorScheme.onSurfaceVariant,
                style = PhantomTypography.mono.copy(fontSize = 11.sp),
            )
        }
    }
}

/**
 * This is a case-sensitive prefix check that matches the prefix CallEventCard strips.
 */
fun isCallEvent(text: String): Boolean = text.startsWith("__call:")
