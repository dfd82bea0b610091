/*
 * Draws the group-creation error message as a lazy list item: centered text in the theme's red,
 * filling the width with padding. The message is read from the error State inside invoke, so a
 * change to that state recomposes this item with the new text.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.PhantomColors
import org.evvato.sync.ui.theme.PhantomTypography

class GroupCreateErrorText(
    private val phantom: PhantomColors,
    private val error: State<String?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        // orEmpty turns a null error into an empty string, so the padded row still takes up
        // space when there is no message.
        Text(
            text = error.value.orEmpty(),
            style = PhantomTypography.subtitle,
            color = phantom.red,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        )
    }
}
