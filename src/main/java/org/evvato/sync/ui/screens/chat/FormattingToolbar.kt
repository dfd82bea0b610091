/*
 * Shows the chat composer's rich-text formatting bar with a fixed gap below it. It passes the
 * controller's current style flags to RichTextToolbar and connects each toolbar action to the
 * matching controller method. As an AnimatedVisibilityScope extension, it can only be called
 * inside an animated-visibility content block.
 */
package org.evvato.sync.ui.screens.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.components.PhantomComposerController
import org.evvato.sync.ui.components.richtext.RichTextToolbar

// ---------------------------------------------------------------------------
// Панель форматирования
// ---------------------------------------------------------------------------

@Composable
internal fun AnimatedVisibilityScope.FormattingToolbar(
    controller: PhantomComposerController,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Every callback is a bound reference to this one controller, so style toggles and
        // clipboard actions act on whatever text state it owns.
        RichTextToolbar(
            flags = controller.flags,
            onToggleBold = controller::toggleBold,
            onToggleItalic = controller::toggleItalic,
            onToggleUnderline = controller::toggleUnderline,
            onToggleStrikethrough = controller::toggleStrikethrough,
            onCut = controller::cut,
            onCopy = controller::copy,
            onPaste = controller::paste,
            onSelectAll = controller::selectAll,
        )
        // An 8 dp gap separates the toolbar from the content that follows it.
        Spacer(Modifier.height(8.dp))
    }
}
