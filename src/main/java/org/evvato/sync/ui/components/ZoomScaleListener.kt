/*
 * Pinch gestures scale the bound camera's zoom relative to its current ratio, read from the shared
 * state.
 */
package org.evvato.sync.ui.components

import android.view.ScaleGestureDetector
import androidx.camera.core.Camera
import androidx.compose.runtime.MutableState

/** Pinch-to-zoom: multiplies the current zoom ratio by the gesture's scale factor. */
internal class ZoomScaleListener(
    private val cameraState: MutableState<Camera?>
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val cam = cameraState.value ?: return true
        val currentZoom = cam.cameraInfo.zoomState.value?.zoomRatio ?: 1f
        // A current ratio of 2.0 with factor 1.1 gives 2.2. Returning true makes the detector's
        // next factor relative to this event.
        val newZoom = currentZoom * detector.scaleFactor
        cam.cameraControl.setZoomRatio(newZoom)
        return true
    }
}
