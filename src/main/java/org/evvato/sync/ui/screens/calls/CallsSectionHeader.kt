/*
 * Draws the label above one group of calls inside a lazy list. It turns a section key into a
 * localized string and styles it with the section-label typography and the scheme's
 * onSurfaceVariant color.
 */
package org.evvato.sync.ui.screens.calls

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

internal class CallsSectionHeader(private val section: String, private val colorScheme: ColorScheme) {
    @Composable operator fun invoke(context: LazyItemScope) {
        // The comparisons are exact and case-sensitive, so "TODAY" and "YESTERDAY" get their own
        // strings while any other key, including "today" or an empty string, shows the
        // earlier-calls label.
        Text(text = if ("TODAY" == section) stringResource(R.string.calls_section_today) else if ("YESTERDAY" == section) stringResource(R.string.calls_section_yesterday) else stringResource(R.string.calls_section_earlier), modifier = Modifier.padding(start = Spacing.listItemHorizontal, top = 14.dp, bottom = 6.dp), color = colorScheme.onSurfaceVariant, style = PhantomTypography.sectionLabel)
    }
}
