/*
 * Lays out a top bar for a group dialog as one fixed-height row: back icon, group avatar, a title
 * column and a search button, left to right. It holds no state, and every tap goes to a callback
 * from the caller. The avatar and the title column both send taps to onInfo.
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
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.components.SearchButton
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

// Header of the group dialog, with its back, info and search actions,
// the group avatar and the title and member count.
@Composable
private fun GroupDialogHeader(
    name: String,
    avatarUri: String,
    memberCount: Int,
    isProtected: Boolean = true,
    onBack: () -> Unit,
    onInfo: () -> Unit,
    onSearch: () -> Unit,
) {
    // Read once so every child below uses the same scheme's colors.
    val cs = MaterialTheme.colorScheme

    // Vertical padding is zero, so the 72dp height is all content room, and the 60dp avatar fits
    // with space to spare.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .padding(horizontal = 12.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The click modifier comes before padding, so the tap area is the 22dp glyph plus 4dp on
        // each side, 30dp in all.
        Icon(
            imageVector = PhantomIcons.arrowLeft,
            contentDescription = stringResource(R.string.cd_back),
            modifier = Modifier
                .hapticClickable(onClick = onBack)
                .padding(4.dp)
                .size(22.dp),
            tint = cs.onSurface,
        )

        Spacer(Modifier.width(Spacing.gap8))

        // isProtected only controls the avatar's shield badge. It defaults to true when the caller
        // leaves it out.
        Avatar(
            name = name,
            size = 60.dp,
            photoUrl = avatarUri,
            shielded = isProtected,
            modifier = Modifier.hapticClickable(onClick = onInfo),
        )

        Spacer(Modifier.width(Spacing.gap12))

        // weight(1f) gives this column all width the fixed-size siblings leave, which pushes
        // SearchButton to the row's end.
        Column(
            modifier = Modifier
                .weight(1f)
                .hapticClickable(onClick = onInfo),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = name,
                color = cs.onSurface,
                style = PhantomTypography.topBarTitle,
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // memberCount is passed twice: first to pick the plural form, then as the format
                // argument. For example, 1 picks the singular string and 5 picks the plural one.
                Text(
                    text = pluralStringResource(R.plurals.members_count, memberCount, memberCount),
                    color = cs.onSurfaceVariant,
                    style = PhantomTypography.subtitle,
                )
                Icon(
                    imageVector = PhantomIcons.shield,
                    contentDescription = stringResource(R.string.cd_shield),
                    modifier = Modifier.size(12.dp),
                    tint = cs.primary,
                )
            }
        }

        // SearchButton is last in the row, so it sits at the far right after the weighted column.
        SearchButton(
            onClick = onSearch,
            contentDescription = stringResource(R.string.cd_search),
        )
    }
}
