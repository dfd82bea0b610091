/*
 * Draws a group's top header and a muted section label. GroupInfoHeader lays out one row: a back
 * arrow, a 60dp avatar and a weighted text column. It reads everything from its parameters and
 * holds no state of its own. The back arrow only calls onBack, so the caller decides what going
 * back means. The isDeadDrop flag drives three things together: the avatar's deadDrop style, the
 * subtitle text and the subtitle color.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

@Composable
private fun GroupInfoHeader(
    name: String,
    photoUrl: String?,
    memberCount: Int,
    isProtected: Boolean,
    isDeadDrop: Boolean,
    onBack: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Spacing.topHeaderHeight)
            .padding(horizontal = Spacing.screenHorizontal),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // hapticClickable comes before padding and size, so the tap area covers the 22dp glyph
        // plus 4dp on each side, 30dp square in all.
        Icon(
            imageVector = PhantomIcons.arrowLeft,
            contentDescription = stringResource(R.string.cd_back),
            tint = colorScheme.onSurface,
            modifier = Modifier
                .hapticClickable { onBack() }
                .padding(4.dp)
                .size(22.dp),
        )
        Spacer(Modifier.width(Spacing.gap8))
        Avatar(
            name = name,
            size = 60.dp,
            photoUrl = photoUrl,
            shielded = isProtected,
            isDeadDrop = isDeadDrop,
        )
        Spacer(Modifier.width(Spacing.gap12))
        // weight(1f) gives this column only the width left after the arrow, spacers and avatar, so
        // a long name is cut off with an ellipsis instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = name,
                color = colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = PhantomTypography.topBarTitle,
            )
            // Dead drops show their type instead of a member count.
            val subtitleColor = if (isDeadDrop) phantom.green else colorScheme.onSurfaceVariant
            // memberCount is passed twice: once to pick the plural form and once as the number
            // formatted into it. For example, 1 selects the singular form and 3 the plural form in
            // English.
            val subtitle = if (isDeadDrop) stringResource(R.string.dead_drop_type) else pluralStringResource(R.plurals.members_count, memberCount, memberCount)
            Text(
                text = subtitle,
                color = subtitleColor,
                maxLines = 1,
                style = PhantomTypography.subtitle,
            )
        }
    }
}

/**
 * Uses the same onSurfaceVariant color as a non-dead-drop subtitle.
 */
@Composable
internal fun SectionLabel(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = PhantomTypography.sectionLabel,
    )
}
