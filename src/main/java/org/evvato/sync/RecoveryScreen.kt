package org.evvato.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.components.CtaButton
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/** Shown by [StorageRecoveryActivity] when the encrypted storage can't be opened: what happened, and Close. */
@Composable
fun RecoveryScreen(onClose: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxSize().padding(horizontal = Spacing.screenHorizontal),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.storage_recovery_title), style = PhantomTypography.topBarTitle, color = colors.onSurface)
        Text(
            stringResource(R.string.storage_recovery_body),
            style = PhantomTypography.bodyText,
            color = colors.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        CtaButton(text = stringResource(R.string.storage_recovery_close), modifier = Modifier.fillMaxWidth(), onClick = onClose)
    }
}
