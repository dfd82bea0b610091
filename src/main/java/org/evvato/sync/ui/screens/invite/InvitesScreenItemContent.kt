/*
 * Draws a list item holding two equal-width tappable cards side by side, one to show the user's
 * own QR code and one to open a QR scanner. Each card only sets its MutableState flag to true. The
 * caller owns both flags and reacts to them. CardContent supplies the shared card look, so the two
 * buttons differ only in icon, label and which flag they set.
 */
package org.evvato.sync.ui.screens.invite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomCard

/**
 * Both flags are only ever set to true here and never reset, so the caller must set them back to
 * false. LazyItemScope lets this run inside a lazy list item block, though none of its members are
 * used.
 */
@Composable
internal fun LazyItemScope.InvitesScreenItemContent(
    showMyQr: MutableState<Boolean>,
    colorScheme: ColorScheme,
    showQrScanner: MutableState<Boolean>,
) {
    Spacer(modifier = Modifier.height(Spacing.gap12))

    // The 6dp gap is taken from the width first, then the weighted cards share what is left.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {

        CardContent(
            onClick = { showMyQr.value = true },
            iconRes = R.drawable.ic_qr_show,
            labelRes = R.string.qr_show,
            colorScheme = colorScheme,
        )

        CardContent(
            onClick = { showQrScanner.value = true },
            iconRes = R.drawable.ic_qr_scan,
            labelRes = R.string.qr_scan,
            colorScheme = colorScheme,
        )
    }

    Spacer(modifier = Modifier.height(Spacing.gap12))
}

/**
 * RowScope is the receiver so that weight can be applied to the card.
 */
@Composable
private fun RowScope.CardContent(
    onClick: () -> Unit,
    iconRes: Int,
    labelRes: Int,
    colorScheme: ColorScheme
) {
    // With weight 1f on both cards, each gets half of the free width. Padding comes after
    // hapticClickable, so the 14dp vertical padding lies inside the tappable area.
    Box(
        modifier = Modifier
            .weight(1f)
            .phantomCard(
                shape = Shapes.settingsCard,
                borderWidth = 2.dp,
            )
            .hapticClickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // contentDescription is null, so accessibility services skip the icon and read the
            // label text beside it.
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(Spacing.iconLarge),
                tint = colorScheme.primary,
            )
            Text(
                text = stringResource(labelRes),
                color = colorScheme.primary,
                style = PhantomTypography.uiLabelStrong
            )
        }
    }
}
