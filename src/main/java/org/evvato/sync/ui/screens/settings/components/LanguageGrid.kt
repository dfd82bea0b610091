/*
 * Renders a fixed grid of language chips for a settings screen and reports the tapped language
 * code to the caller. LanguageGrid forces left-to-right layout, maps each row and column slot to
 * an entry of LANGUAGES, and hands that entry to LanguageChip. A chip draws its border and label
 * in the primary colour when its code matches selected. Selection state lives with the caller: the
 * grid only reads selected and calls onSelect.
 */
package org.evvato.sync.ui.screens.settings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.hapticClickable

/**
 * code is what gets compared with selected and passed to onSelect, while nativeLabel is only
 * displayed.
 */
private data class LangItem(val code: String, val nativeLabel: String)

/**
 * Eight entries fill the two-by-four grid exactly, and any entry past index seven would never be
 * shown.
 */
private val LANGUAGES = listOf(
    LangItem("en", "EN"), LangItem("ru", "RU"),
    LangItem("es", "ES"), LangItem("fr", "FR"),
    LangItem("tr", "TR"), LangItem("zh", "中文"),
    LangItem("fa", "فارسی"), LangItem("ar", "العربية"),
)

@Composable
fun LanguageGrid(selected: String, onSelect: (String) -> Unit) {
    // Lay out the grid left-to-right regardless of the current locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Two rows of four chips each.
            for (row in 0 until 2) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (col in 0 until 4) {
                        // Row-major index, so row 1, col 2 gives 6, which is "fa".
                        val i = row * 4 + col
                        // If the list is shorter, the guard prevents an out-of-bounds read, and
                        // the remaining weighted chips stretch to fill that row.
                        if (i < LANGUAGES.size) {
                            val lang = LANGUAGES[i]
                            LanguageChip(
                                label = lang.nativeLabel,
                                active = selected.equals(lang.code, ignoreCase = true),
                                onClick = { onSelect(lang.code) },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LanguageChip(
    label: String,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(Shapes.small)
            .background(cs.surfaceContainer.copy(alpha = 0.7f))
            .border(
                2.dp,
                if (active) cs.primary else cs.outlineVariant,
                Shapes.small,
            )
            .hapticClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (active) cs.primary else cs.onSurfaceVariant.copy(alpha = 0.5f),
            maxLines = 1,
            style = PhantomTypography.bodyText,
        )
    }
}
