package org.evvato.sync.ui.components

import android.graphics.Bitmap
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.canhub.cropper.CropImageView

@Composable
fun rememberCropEngineState(): CropEngineState {
    return remember { CropEngineState() }
}

@Composable
fun PhantomCropEngine(
    state: CropEngineState,
    sourceBitmap: Bitmap,
    defaultAspect: Pair<Int, Int>?,
    ovalShape: Boolean = false,
    modifier: Modifier = Modifier
) {
    AndroidView(
        modifier = modifier,
        // CanHub's onLayout sets its own layout params, and that makes its parent request layout.
        // Straight under Compose's view holder the request remeasures it inside the same layout
        // pass, again and again; a plain FrameLayout between them takes the request instead.
        factory = { ctx -> FrameLayout(ctx).apply { addView(
            CropImageView(ctx).apply {
                scaleType = CropImageView.ScaleType.FIT_CENTER
                cropShape = if (ovalShape) CropImageView.CropShape.OVAL
                            else CropImageView.CropShape.RECTANGLE
                guidelines = CropImageView.Guidelines.ON_TOUCH
                isAutoZoomEnabled = true
                maxZoom = 8
                setMultiTouchEnabled(true)
                setCenterMoveEnabled(true)
                // Each new view resets the shared state, so stale flips or aspect locks from an
                // earlier view never carry over.
                state.cropView.value = this
                state.aspectLocked.value = defaultAspect
                state.flipH.value = false
                state.flipV.value = false
            }
        ) } },
        update = { frame ->
            val view = frame.getChildAt(0) as CropImageView
            if (defaultAspect != null) {
                // Runs on every recomposition, so a changed defaultAspect relocks or unlocks the
                // crop window without recreating the view.
                view.setAspectRatio(defaultAspect.first, defaultAspect.second)
                view.setFixedAspectRatio(true)
            } else {
                view.clearAspectRatio()
            }
            // Reload the image only when a different bitmap instance is supplied
            val newHash = System.identityHashCode(sourceBitmap)
            if (view.tag != newHash) {
                view.tag = newHash
                // The bitmap is set after the view is laid out, so fit-center scaling and the
                // initial crop window use real view dimensions.
                view.post {
                    view.setImageBitmap(sourceBitmap)
                }
            }
        }
    )
    // Clearing the reference on dispose keeps the state from holding a detached view.
    DisposableEffect(state) {
        onDispose { state.cropView.value = null }
    }
}
