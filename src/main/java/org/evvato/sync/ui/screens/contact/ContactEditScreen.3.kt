package org.evvato.sync.ui.screens.contact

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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.util.PresenceFormatter

// Header row of the contact screen: back button, avatar, and the name and presence lines.
@Composable
private fun ContactInfoHeader(
    name: String,
    photoUrl: String,
    userId: String,
    isOnline: Boolean,
    isDeleted: Boolean,
    isLongAbsence: Boolean,
    lastSeen: Long?,
    isShielded: Boolean,
    onBack: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    val phantomColors = PhantomTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().height(Spacing.topHeaderHeight).padding(horizontal = Spacing.screenHorizontal)
    ) {
        Icon(
            imageVector = PhantomIcons.arrowLeft, contentDescription = stringResource(R.string.cd_back),
            modifier = Modifier.hapticClickable { onBack() }.padding(4.dp).size(22.dp),
            tint = colorScheme.onSurface
        )
        Spacer(modifier = Modifier.width(Spacing.gap8))
        // The online dot is suppressed for deleted contacts even if isOnline is still true; long
        // absence is passed through unchanged as the away state.
        Avatar(
            name = name, size = 60.dp, isOnline = isOnline && !isDeleted,
            photoUrl = photoUrl, userId = userId,
            shielded = isShielded,
            deleted = isDeleted, longAbsence = isLongAbsence
        )
        Spacer(modifier = Modifier.width(Spacing.gap12))
        // Weight 1f gives the text column only the width left after the icon, spacers and avatar,
        // so long names ellipsize instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = name,
                style = PhantomTypography.topBarTitle,
                color = colorScheme.onSurface,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            val ctx = LocalContext.current
            // A deleted contact always shows the fixed deleted text; PresenceFormatter is
            // consulted only for live accounts, with the raw isOnline and lastSeen.
            val presenceText = if (isDeleted) stringResource(R.string.deleted_presence) else PresenceFormatter.format(ctx, isOnline, lastSeen)
            // Order sets precedence: deleted beats online, and online beats long absence, so a
            // contact flagged both online and long-absent shows green.
            val presenceColor = when {
                isDeleted -> phantomColors.red
                isOnline -> phantomColors.green
                isLongAbsence -> phantomColors.orange
                else -> colorScheme.onSurfaceVariant
            }
            // The formatter may return an empty string, for example with no lastSeen; the second
            // line is then omitted rather than leaving a blank row, and the name sits alone.
            if (presenceText.isNotEmpty()) {
                Text(
                    text = presenceText, style = PhantomTypography.subtitle,
                    color = presenceColor,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
