package org.evvato.sync.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** Detaches the controller when the [androidx.compose.runtime.DisposableEffect] is disposed. */
class ControllerDetachResult(private val controller: PhantomComposerController) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, so the controller stops driving
     * this view.
     */
    override fun dispose() {
        controller.detach()
    }
}
