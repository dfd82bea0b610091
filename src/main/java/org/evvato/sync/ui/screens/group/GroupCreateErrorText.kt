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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.PhantomColors
import org.evvato.sync.ui.theme.PhantomTypography

class GroupCreateErrorText(
    private val phantom: PhantomColors,
    private val error: State<String?>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C365@15695L397:GroupCreateScreen.kt#rnxt8h")
        // When changed masked by 0x11 equals 0x10 and the composer reports it may skip, the body
        // is skipped and the earlier output of this group is kept.
        if ((changed and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd()
        else {
            // Each traceEventStart is matched by the traceEventEnd below, and both are guarded by
            // isTraceInProgress.
            if (isTraceInProgress()) {
                traceEventStart(-1283744814, changed, -1, "org.evvato.sync.ui.screens.group.GroupCreateScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GroupCreateScreen.kt:365)")
            }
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
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
