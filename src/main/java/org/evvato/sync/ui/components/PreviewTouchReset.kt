/*
 * Compose disposal hook that removes the preview's touch listener once the effect leaves.
 */
package org.evvato.sync.ui.components

import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult

internal class PreviewTouchReset(
    private val previewView: PreviewView
) : DisposableEffectResult {
    override fun dispose() {
        previewView.setOnTouchListener(null)
    }
}
