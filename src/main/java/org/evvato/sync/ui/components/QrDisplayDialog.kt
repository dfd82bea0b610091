/*
 * Builds a modal that stacks a title, a 220 dp QR code, an optional subtitle, a fixed hint string
 * and a close control inside PhantomModal. The modal's dismiss request and a tap on the close
 * control both call the same onDismiss callback, so the caller decides whether the dialog stays
 * shown.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomCard

/** Phantom-chrome QR display dialog — show a QR code with optional subtitle. */
@Composable
fun QrDisplayDialog(
    title: String,
    data: String,
    subtitle: String? = null,
    onDismiss: () -> Unit,
) {
    PhantomModal(onDismissRequest = onDismiss) {
        // Title
        Text(
            text = title,
            style = PhantomTypography.bodyText.copy(fontWeight = FontWeight.SemiBold),
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(Spacing.gap16))

        // QR code
        QrCode(data = data, size = 220.dp)

        // When subtitle is null, neither the text nor its 12 dp spacer is emitted, so the hint
        // sits 8 dp below the QR code.
        subtitle?.let {
            Spacer(Modifier.height(Spacing.gap12))
            Text(
                text = it,
                style = PhantomTypography.uiLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(Spacing.gap8))
        // The hint uses the variant color with its alpha set to 0.6, which makes it dimmer than
        // the subtitle above.
        Text(
            text = stringResource(R.string.qr_show_hint),
            style = PhantomTypography.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(Spacing.gap16))

        // Close button
        Box(
            Modifier
                .fillMaxWidth()
                .phantomCard(borderWidth = 2.dp)
                .hapticClickable { onDismiss() }
                .heightIn(min = 48.dp)
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The tap target is the whole full-width Box, held to at least 48 dp tall, not just
            // this label.
            Text(
                text = stringResource(R.string.btn_close),
                style = PhantomTypography.uiLabelStrong,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
