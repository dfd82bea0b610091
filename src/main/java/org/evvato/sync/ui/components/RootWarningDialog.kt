package org.evvato.sync.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/** Warns that the device looks rooted; it closes only through the acknowledgement. */
@Composable
fun RootWarningDialog(onConfirm: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    PhantomModal(onDismissRequest = {}) {
        Text(stringResource(R.string.root_warning_title), style = PhantomTypography.topBarTitle, color = PhantomTheme.colors.red)
        Text(
            stringResource(R.string.root_warning_body), style = PhantomTypography.bodyText, color = colors.onSurfaceVariant,
            modifier = Modifier.padding(vertical = Spacing.gap12),
        )
        CtaButton(text = stringResource(R.string.root_warning_accept), modifier = Modifier.fillMaxWidth(), onClick = onConfirm)
    }
}
