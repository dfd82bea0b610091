package org.evvato.sync.ui.components

import android.content.Context
import android.net.Uri
import android.view.ScaleGestureDetector
import androidx.activity.compose.BackHandler
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import org.evvato.sync.R
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Binds the back camera's preview to [previewView] plus [useCase] for the composition's lifecycle and
 * publishes the bound camera in [cameraState]; the returned cleanup unbinds it.
 */
@Composable
internal fun BackCameraEffect(previewView: PreviewView, useCase: UseCase, cameraState: MutableState<Camera?>) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, useCase) {
        bindBackCamera(context, owner, previewView, useCase, cameraState)
        CameraUnbind(context, cameraState)
    }
    // Pinch on the preview zooms the bound camera.
    DisposableEffect(previewView) {
        val detector = ScaleGestureDetector(context, ZoomScaleListener(cameraState))
        previewView.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
        PreviewTouchReset(previewView)
    }
}

private fun bindBackCamera(context: Context, owner: LifecycleOwner, previewView: PreviewView, useCase: UseCase, cameraState: MutableState<Camera?>) {
    val future = ProcessCameraProvider.getInstance(context)
    future.addListener({
        val provider = future.get()
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        provider.unbindAll()
        cameraState.value = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, useCase)
    }, ContextCompat.getMainExecutor(context))
}

/**
 * Full-screen CameraX capture. The shutter writes "<filePrefix><time>.jpg" into [outputDir],
 * fixes its orientation and reports its file URI; the close button and back report [onDismiss].
 */
@Composable
fun CameraCapture(outputDir: File, filePrefix: String, onPhotoCaptured: (Uri) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val previewView = remember { PreviewView(context) }
    val imageCapture = remember { ImageCapture.Builder().build() }
    val cameraState = remember { mutableStateOf<Camera?>(null) }
    BackHandler(onBack = onDismiss)
    BackCameraEffect(previewView, imageCapture, cameraState)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        CloseButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(16.dp))
        val shutter = stringResource(R.string.cd_camera)
        Box(
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(32.dp).size(72.dp)
                .border(4.dp, Color.White, CircleShape).padding(6.dp).background(Color.White, CircleShape)
                .semantics { contentDescription = shutter }
                .hapticClickable {
                    outputDir.mkdirs()
                    val file = File(outputDir, "$filePrefix${System.currentTimeMillis()}.jpg")
                    imageCapture.takePicture(
                        ImageCapture.OutputFileOptions.Builder(file).build(),
                        ContextCompat.getMainExecutor(context),
                        PhotoSavedCallback(file, onPhotoCaptured),
                    )
                },
        )
    }
}
