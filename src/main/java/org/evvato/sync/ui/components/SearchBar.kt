package org.evvato.sync.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.phantomCard

/** One-line search field; the caller filters on every change of [query]. */
@Composable
fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = modifier.phantomCard(Shapes.input).padding(Spacing.inputPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(PhantomIcons.search, null, Modifier.size(Spacing.iconSmall), tint = colors.onSurfaceVariant)
        Spacer(Modifier.width(Spacing.gap8))
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
            textStyle = PhantomTypography.bodyText.copy(color = colors.onSurface),
            cursorBrush = SolidColor(colors.primary),
            decorationBox = { field ->
                // The placeholder shows only while the field is empty.
                if (query.isEmpty()) Text(placeholder, style = PhantomTypography.bodyText, color = colors.onSurfaceVariant)
                field()
            },
        )
    }
}
