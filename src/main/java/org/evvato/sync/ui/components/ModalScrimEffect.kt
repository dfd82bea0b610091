package org.evvato.sync.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Effect that strips the platform's default modal scrim from the Compose
 * Dialog's window. Must be used inside a Dialog composition.
 *
 * The modal host draws its own backdrop, so the window's own dim is
 * switched off to keep the two from stacking. setDecorFitsSystemWindows(false)
 * plus setDimAmount(0) handles both.
 */
@Composable
internal fun ModalScrimEffect() {
    // The view is read during composition because SideEffect runs after every successful
    // recomposition and needs the dialog's root view.
    val view = LocalView.current
    SideEffect {
        // Compose's Dialog wraps its content in a DialogWindowProvider; outside
        // a Dialog there is no window to adjust.
        (view.parent as? DialogWindowProvider)?.window?.apply {
            // Lets the dialog content draw behind the system bars instead of being inset by the
            // window.
            setDecorFitsSystemWindows(false)
            setDimAmount(0f)
        }
    }
}
