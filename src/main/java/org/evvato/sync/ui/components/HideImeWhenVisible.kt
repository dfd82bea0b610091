/*
 * Dismisses the soft keyboard from a composable whenever a flag turns true, using both the window
 * insets controller and the input method manager, then clears focus.
 */
package org.evvato.sync.ui.components

import android.app.Activity
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Hides the soft keyboard when [visible] becomes true. */
@Composable
fun HideImeWhenVisible(visible: Boolean) {
    val view = LocalView.current
    // Keyed on visible, so it reruns only when the flag changes; a change to false exits at once.
    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        // Any context that is not an Activity ends the effect without hiding anything.
        val activity = view.context as? Activity ?: return@LaunchedEffect
        val window = activity.window
        WindowCompat.getInsetsController(window, view).hide(WindowInsetsCompat.Type.ime())
        activity.currentFocus?.let { focused ->
            activity.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(
                focused.windowToken,
                0,
            )
            focused.clearFocus()
        }
    }
}
