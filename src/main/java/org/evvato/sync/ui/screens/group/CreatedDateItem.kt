/*
 * Builds the creation-date footer for a group screen's lazy list. It reads the current group from
 * a Compose `State` on each composition, so a new group or timestamp recomposes the text. The
 * timestamp is formatted as day.month.year and placed into the `created_on` string resource.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.data.model.Group
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/**
 * "Created on <date>" row at the bottom of the column. The label is skipped when
 * the group has no timestamp; the trailing spacer is always emitted.
 */
private class CreatedDateItem(
    private val colorScheme: ColorScheme,
    private val groupState: State<Group?>,
) {
    /**
     * `remember` keeps the formatter across recompositions.
     */
    @Composable
    fun LazyItemScope.Content() {
        // `remember` has no keys, so the locale is read once at first composition and a later
        // locale change does not reformat the date.
        val groupInfoDateFmt = remember {
            java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.getDefault())
        }
        // `Date(it)` treats `createdAt` as epoch milliseconds, shown in the default time zone. A
        // null group or a null `createdAt` becomes "" through `orEmpty`.
        val createdText = groupState.value?.createdAt
            ?.let { stringResource(R.string.created_on, groupInfoDateFmt.format(java.util.Date(it))) }
            .orEmpty()
        // This also hides the label if the resource resolves to an empty string.
        if (createdText.isNotEmpty()) {
            // This gap sits inside the branch, so a group without a date gets no extra space above
            // the footer.
            androidx.compose.foundation.layout.Spacer(Modifier.height(Spacing.gap12))
            Text(
                text     = createdText,
                style    = PhantomTypography.caption,
                color    = colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
            )
        }
        // The spacer is outside the branch, so the list's bottom padding stays the same with or
        // without a date.
        androidx.compose.foundation.layout.Spacer(Modifier.height(Spacing.gap16))
    }
}
