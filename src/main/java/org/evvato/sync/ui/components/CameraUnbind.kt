/*
 * Compose disposal hook that unbinds all CameraX use cases from the process camera provider, then
 * clears the shared camera state.
 */
package org.evvato.sync.ui.components

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class CameraUnbind(
    private val context: Context,
    private val cameraState: MutableState<Camera?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            val provider = ProcessCameraProvider.getInstance(context).get()
            provider.unbindAll()
        } catch (_: Exception) {
        }
        // This runs even if unbinding threw, so readers of the state see no camera.
        cameraState.value = null
    }
}
