/*
 * Holds one date key and, when invoked inside a lazy list item, draws it as a padded section
 * label. The keys TODAY and YESTERDAY are swapped for localized strings.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.Spacing

internal class DateSectionHeader(private val dateKey: String) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Any other key is shown verbatim, so callers must pass an already formatted date for
        // anything other than the two markers.
        val label = when (dateKey) {
            "TODAY" -> stringResource(R.string.calls_section_today)
            "YESTERDAY" -> stringResource(R.string.calls_section_yesterday)
            else -> dateKey
        }
        PhantomSectionLabel(
            text = label,
            modifier = Modifier.padding(
                start = Spacing.listItemHorizontal,
                top = 14.dp,
                bottom = 6.dp,
            ),
        )
    }
}
