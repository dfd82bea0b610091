package org.evvato.sync.ui.screens.pd

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.components.PhantomScrollScaffold
import org.evvato.sync.ui.screens.settings.components.SettingsCard
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/** The PIN manual: brute-force protection, what wrong attempts do, how the duress PIN works. */
@Composable
fun PdManualScreen(onBack: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    PhantomScrollScaffold(title = stringResource(R.string.pd_manual_title), onBack = onBack) { bottom, top ->
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(top = top + 16.dp, bottom = bottom).padding(horizontal = Spacing.screenHorizontal),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.pd_manual_intro), style = PhantomTypography.bodyText, color = colors.onSurfaceVariant)
            ManualCard(
                R.string.bf_title,
                listOf(R.string.bf_subtitle, R.string.bf_point_1, R.string.bf_point_2, R.string.bf_point_3),
            )
            ManualCard(
                R.string.accordion_3attempts_title,
                listOf(R.string.accordion_3attempts_p1, R.string.accordion_3attempts_p2, R.string.accordion_3attempts_p3),
            )
            ManualCard(
                R.string.accordion_duress_title,
                listOf(R.string.accordion_duress_p1, R.string.accordion_duress_p2, R.string.accordion_duress_p3, R.string.accordion_duress_p4),
            )
        }
    }
}

@Composable
private fun ManualCard(title: Int, paragraphs: List<Int>) {
    val colors = MaterialTheme.colorScheme
    SettingsCard {
        Text(stringResource(title), style = PhantomTypography.sectionLabel, color = colors.primary)
        paragraphs.forEach {
            Text(stringResource(it), style = PhantomTypography.uiLabel, color = colors.onSurfaceVariant, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
