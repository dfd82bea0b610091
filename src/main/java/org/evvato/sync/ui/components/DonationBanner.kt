/*
 * Shows a donation card for an address: a title, a subtitle, a QR code of the full address, a
 * network label, a shortened form of the address, a copy button and a footer. A missing address
 * hides the whole card. The only state is a remembered copied flag. A tap on the copy row puts the
 * full address on the clipboard and sets the flag. A coroutine clears the flag two seconds later,
 * and while it is set the icon and label of that row switch to the check and "copied" variants.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomCard

/**
 * Voluntary-donation prompt showing [address] as a QR code and as a copyable,
 * truncated string.
 *
 * - Renders nothing when [address] is null.
 */
@Composable
fun DonationBanner(
    address: String?,
    modifier: Modifier = Modifier,
) {
    // The return comes before any remember call, so a null address leaves no state behind, and a
    // later non-null address starts with copied set to false.
    if (address == null) return

    val scheme = MaterialTheme.colorScheme
    val clipboard = LocalClipboardManager.current
    // The scope is cancelled when the banner leaves composition, so a pending reset of copied is
    // dropped with it.
    val scope = rememberCoroutineScope()
    // Held with remember and not rememberSaveable, so the flag survives recomposition but starts
    // over as false after the composition is rebuilt.
    var copied by remember { mutableStateOf(false) }
    // Keeps the first 8 and last 6 characters around dots separated by thin spaces. A 40-character
    // address shows 14 of its characters. An address shorter than 14 characters repeats its middle
    // characters, because the two slices overlap.
    val truncated = address.take(8) + "\u2009.\u2009.\u2009.\u2009" + address.takeLast(6)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .phantomCard(Shapes.large)
            .padding(Spacing.gap20),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Title — 18sp / bold
        Text(
            text = stringResource(R.string.donation_title),
            color = scheme.onSurface,
            style = PhantomTypography.bodyText.copy(
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            ),
        )

        // Subtitle — centered, 19.5sp line height.
        Text(
            text = stringResource(R.string.donation_subtitle),
            color = scheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            lineHeight = 19.5.sp,
            style = PhantomTypography.uiLabel,
        )

        // QR card — white background, small corner radius
        Box(
            modifier = Modifier
                .clip(Shapes.small)
                .background(Color.White)
                .padding(Spacing.gap8),
            contentAlignment = Alignment.Center,
        ) {
            // Gets the full address, not the truncated text, so a scan yields the same value that
            // the copy row puts on the clipboard.
            QrCode(
                data = address,
                size = 120.dp,
            )
        }

        // Network label — primary
        Text(
            text = stringResource(R.string.donation_network),
            color = scheme.primary,
            style = PhantomTypography.uiLabelStrong,
        )

        // Truncated address — monoLabel + onSurfaceVariant
        Text(
            text = truncated,
            color = scheme.onSurfaceVariant,
            style = PhantomTypography.monoLabel,
        )

        // Copy row — copies the full address and shows a check for two seconds.
        fun onCopy() {
            clipboard.setText(AnnotatedString(address))
            copied = true
            // Each tap starts its own timer and none is cancelled. With taps at 0 s and 1.5 s, the
            // first timer clears the flag at 2 s, not at 3.5 s.
            scope.launch {
                delay(2_000)
                copied = false
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .phantomCard(borderWidth = 2.dp)
                .hapticClickable(onClick = ::onCopy)
                .heightIn(min = 48.dp)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the icon changes with copied. The content description stays the copy string in
            // both states.
            Icon(
                imageVector = if (copied) PhantomIcons.Check else PhantomIcons.Copy,
                contentDescription = stringResource(R.string.cd_copy),
                modifier = Modifier.size(15.dp),
                tint = scheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(Spacing.gap8))
            // Reads copied during composition, so setting or clearing it in onCopy recomposes this
            // label and the icon above together.
            Text(
                text = stringResource(if (copied) R.string.donation_copied else R.string.donation_copy),
                color = scheme.onSurfaceVariant,
                style = PhantomTypography.uiLabelStrong,
            )
        }

        // Footer — centered, secondary color.
        Text(
            text = stringResource(R.string.donation_footer),
            color = scheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = PhantomTypography.subtitle,
        )
    }
}
