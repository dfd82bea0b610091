package org.evvato.sync.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.canhub.cropper.CropImageView
import kotlinx.coroutines.CompletableDeferred

/**
 * Drives an underlying [CropImageView] from Compose UI. Hoisted so a parent screen can hold the
 * reference and forward rotate/flip/aspect/reset/crop actions from Compose buttons.
 */
class CropEngineState {
    /**
     * Null until a CropImageView is attached; every action below does nothing while it is null,
     * and crop returns null.
     */
    internal val cropView: MutableState<CropImageView?> = mutableStateOf(null)
    /**
     * Holds the locked x to y ratio, or null for free aspect, so reset can re-apply it.
     */
    internal val aspectLocked: MutableState<Pair<Int, Int>?> = mutableStateOf(null)

    // Mirror of the underlying CropImageView's flip state.
    internal val flipH = mutableStateOf(false)
    internal val flipV = mutableStateOf(false)

    fun rotate90(clockwise: Boolean) {
        cropView.value?.rotateImage(if (clockwise) 90 else -90)
    }

    fun toggleFlipH() {
        val v = cropView.value ?: return
        v.flipImageHorizontally()
        // The mirror toggles only when a view is attached, so it tracks the view's real flip
        // state.
        flipH.value = !flipH.value
    }

    fun toggleFlipV() {
        val v = cropView.value ?: return
        v.flipImageVertically()
        flipV.value = !flipV.value
    }

    fun setAspect(x: Int, y: Int) {
        val v = cropView.value ?: return
        v.setAspectRatio(x, y)
        aspectLocked.value = x to y
    }

    fun setFreeAspect() {
        val v = cropView.value ?: return
        v.clearAspectRatio()
        aspectLocked.value = null
    }

    /**
     * Reset rotation, flip and crop rectangle to defaults, then re-apply the aspect constraint
     * when one was locked (so the user's chosen aspect persists across resets).
     */
    fun reset() {
        val v = cropView.value ?: return
        // Flips are undone only when currently set, because each flip call toggles rather than
        // sets.
        v.rotatedDegrees = 0
        if (v.isFlippedHorizontally) v.flipImageHorizontally()
        if (v.isFlippedVertically) v.flipImageVertically()
        v.resetCropRect()
        flipH.value = false
        flipV.value = false
        // Preserve the aspect lock across a reset by re-applying it after the crop rect reset.
        aspectLocked.value?.let { (x, y) -> v.setAspectRatio(x, y) }
    }

    /**
     * Suspends until the underlying CanHub engine emits its onCropImageComplete callback, then
     * returns the cropped Bitmap (or null on engine failure). Installs a fresh
     * [CropImageView.OnCropImageCompleteListener] per call and calls
     * [CropImageView.croppedImageAsync]. Returns null if no [CropImageView] is attached.
     */
    suspend fun crop(): Bitmap? {
        val v = cropView.value ?: return null
        val deferred = CompletableDeferred<Bitmap?>()
        // Each call replaces the previous listener, so a crop still pending from an earlier call
        // will not complete its own deferred.
        v.setOnCropImageCompleteListener { _, result ->
            deferred.complete(result.bitmap)
        }
        v.croppedImageAsync()
        // Suspends until the engine calls back; if it never does, this never returns.
        return deferred.await()
    }
}
