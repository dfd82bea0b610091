package org.evvato.sync.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomCard

/**
 * Wraps [content] and lays a snackbar over its bottom edge while [message] is not null. A tap
 * dismisses it, and so does a timeout of a few seconds.
 */
@Composable
fun PhantomSnackbarHost(
    message: String?,
    tone: SnackbarTone = SnackbarTone.NEUTRAL,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier.fillMaxSize()) {
        content()
        if (message != null) {
            LaunchedEffect(message) { delay(4_000); onDismiss() }
            val phantom = PhantomTheme.colors
            val accent = when (tone) {
                SnackbarTone.NEUTRAL -> MaterialTheme.colorScheme.outlineVariant
                SnackbarTone.WARNING -> phantom.orange
                SnackbarTone.CRITICAL -> phantom.red
            }
            Text(
                message,
                style = PhantomTypography.uiLabel,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .padding(Spacing.screenHorizontal)
                    .phantomCard(Shapes.medium, borderColor = accent, bgAlpha = 0.95f)
                    .hapticClickable(onClick = onDismiss)
                    .padding(Spacing.cardPaddingMedium),
            )
        }
    }
}
