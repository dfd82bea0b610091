package org.evvato.sync.ui.components

import androidx.camera.core.Camera
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomTypography

/** Reads a QR code from the luminance plane of a camera frame; null when none is found. */
internal fun decodeQr(image: ImageProxy): String? {
    val plane = image.planes[0]
    val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
    val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
    val reader = MultiFormatReader().apply { setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))) }
    return try {
        reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
    } catch (_: ReaderException) {
        null
    }
}

/** Full-screen camera that reports the first QR code it reads through [onScanned]. */
@Composable
fun QrScannerDialog(onScanned: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val currentOnScanned = rememberUpdatedState(onScanned)
    val previewView = remember { PreviewView(context) }
    val cameraState = remember { mutableStateOf<Camera?>(null) }
    val executor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(executor) { onDispose { executor.shutdown() } }
    val analysis = remember {
        val reported = AtomicBoolean(false)
        val main = ContextCompat.getMainExecutor(context)
        ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build().apply {
            setAnalyzer(executor) { image ->
                val text = image.use { decodeQr(it) }
                // Frames keep arriving after a hit; only the first result is reported.
                if (text != null && reported.compareAndSet(false, true)) main.execute { currentOnScanned.value(text) }
            }
        }
    }
    PhantomFullscreenModal(onDismissRequest = onDismiss) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            BackCameraEffect(previewView, analysis, cameraState)
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            CloseButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(16.dp))
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.qr_scan_title), style = PhantomTypography.topBarTitle, color = Color.White)
                Text(stringResource(R.string.qr_scan_hint), style = PhantomTypography.uiLabel, color = Color.White)
            }
        }
    }
}
