package org.evvato.sync.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Centered modal with a dimmed scrim and a bordered, rounded card.
 *
 * Callers that need no box pass `surface = Color.Transparent` AND
 * `borderColor = Color.Transparent`, and `padding = PaddingValues(0.dp)`
 * for flush edges.
 *
 * For full-screen modals whose content provides its own background,
 * use [PhantomFullscreenModal] instead.
 */
@Composable
fun PhantomModal(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = Shapes.modal,
    surface: Color = MaterialTheme.colorScheme.surfaceContainer,
    borderColor: Color = PhantomTheme.colors.modalBorder,
    padding: PaddingValues = PaddingValues(Spacing.modalPadding),
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    properties: DialogProperties = DialogProperties(
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false,
    ),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Separate interaction sources for the backdrop and the card.
    val dismissInteraction = remember { MutableInteractionSource() }
    // The card gets its own source so its taps never share press state with the backdrop. Both are
    // remembered so they survive recomposition.
    val cardInteraction = remember { MutableInteractionSource() }

    // Both defaults matter: without the platform width the scrim and outer Box span the whole
    // window, so the 24.dp inset alone bounds the card, and with decorFitsSystemWindows off the
    // window draws behind the system bars, which is why imePadding is applied below. Callers
    // passing their own properties should keep both.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = properties,
    ) {
        // Scrim and backdrop blur painted behind the card.
        ModalScrimEffect()
        // These are emitted before the Box so they are drawn beneath it.
        ModalBackdropBlur()

        Box(
            modifier = Modifier
                .fillMaxSize()
                // Keeps the centered card above the keyboard when the IME opens.
                .imePadding()
                // Tapping the area outside the card closes the modal.
                .hapticClickable(
                    interactionSource = dismissInteraction,
                    indication = null,
                    onClick = { onDismissRequest() },
                )
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Ordering matters: clip → background → border → clickable → padding.
            // The clip must precede background so the painted surface follows the
            // rounded shape; border must come before padding so the visible stroke
            // sits on the card edge rather than floating inside it; the inner
            // clickable swallows taps on the card so they don't leak through to
            // the dismissing clickable above.
            Column(
                modifier = modifier
                    .clip(shape)
                    .background(surface)
                    .border(PhantomModalTokens.BorderWidth, borderColor, shape)
                    .clickable(
                        interactionSource = cardInteraction,
                        indication = null,
                        onClick = {},
                    )
                    .padding(padding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = horizontalAlignment,
            ) {
                // Children stack from the top inside the padding. Taps that no child consumes land
                // on the card's clickable, so they do not dismiss the modal.
                content()
            }
        }
    }
}

/**
 * Full-screen modal with a scrim and dismiss-on-back behavior.
 *
 * Unlike [PhantomModal], the [content] slot fills the entire dialog
 * window — use this when the screen composable provides its own
 * background.
 */
@Composable
fun PhantomFullscreenModal(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false,
    ),
    content: @Composable BoxScope.() -> Unit,
) {
    // Unlike PhantomModal, no outside-tap handler is added because the content covers the window.
    // Only the dialog's own dismiss paths call onDismissRequest.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = properties,
    ) {
        // Scrim + backdrop blur fill the entire window, same as
        // [PhantomModal].
        ModalScrimEffect()
        ModalBackdropBlur()

        // No IME or bar insets are applied here, so the content draws edge to edge and must pad
        // itself.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The content can use BoxScope.align to position itself away from the TopStart
            // default.
            content()
        }
    }
}
