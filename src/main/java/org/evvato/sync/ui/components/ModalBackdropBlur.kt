package org.evvato.sync.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.PixelCopy
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// Backdrop blur modalu. Mechanismy jsou dva a vybírají se runtime dle API levelu:
//   >= API 31 -> blur snapshotu při kreslení přes Modifier.blur.
//   <  API 31 -> RenderScript blur offscreen bitmapy.
// Snapshot okna se pořizuje zmenšený a kreslí se pod scrim.

/**
 * Pozadí modalu s blurem obsahu okna pod ním, překryté translucentním scrimem.
 * Pokud se snapshot nedá pořídit (chybějící activity, nulová velikost okna,
 * selhání PixelCopy), zůstane jen samotný scrim.
 */
@Composable
fun ModalBackdropBlur(
    modifier: Modifier = Modifier,
) {
    val context = LocalView.current.context
    var snapshot by remember { mutableStateOf<ImageBitmap?>(null) }
    val nativeBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // The Unit key makes the snapshot run once per composition entry, not on every recomposition.
    LaunchedEffect(Unit) {
        val activity = context.findActivity() ?: return@LaunchedEffect
        val window = activity.window
        val root = window.decorView.rootView
        // Before the first layout the decor view has no size, so there is nothing to capture and
        // only the scrim is drawn.
        if (root.width <= 0 || root.height <= 0) return@LaunchedEffect
        val downsample = 4
        // Capturing at a quarter size cuts copy and blur cost; PixelCopy scales the window into
        // the smaller bitmap. For example, a 1080x2400 window gives 270x600. coerceAtLeast keeps
        // each side at least 1, since createBitmap rejects zero.
        val w = (root.width / downsample).coerceAtLeast(1)
        val h = (root.height / downsample).coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // PixelCopy reports asynchronously on the main looper; suspending here keeps the capture
        // and the blur in order. A throw from request, such as on a window without a surface,
        // resumes with null, and the isActive checks stop a late callback from resuming a
        // cancelled or finished continuation.
        val captured = suspendCancellableCoroutine<Bitmap?> { cont ->
            try {
                PixelCopy.request(
                    window,
                    bmp,
                    { result ->
                        if (cont.isActive) cont.resume(if (result == PixelCopy.SUCCESS) bmp else null)
                    },
                    Handler(Looper.getMainLooper()),
                )
            } catch (_: Throwable) {
                if (cont.isActive) cont.resume(null)
            }
        } ?: return@LaunchedEffect
        if (nativeBlur) {
            // Nativní cesta: blur se aplikuje až při kreslení přes Modifier.blur.
            snapshot = captured.asImageBitmap()
        } else {
            // Fallback: RenderScript blur offscreen bitmapy mimo hlavní vlákno,
            // na obrazovku jde až rozmazaný výsledek.
            val blurred = withContext(Dispatchers.Default) {
                // The blur runs off the main thread, and the state is assigned back in the
                // effect's coroutine.
                renderScriptBlur(context, captured)
            }
            snapshot = blurred.asImageBitmap()
        }
    }

    // Průhlednost scrimu podle cesty blur
    val scrimAlpha = if (nativeBlur) 0.50f else 0.35f
    Box(modifier = modifier.fillMaxSize()) {
        snapshot?.let { image ->
            val m = if (nativeBlur) {
                // On this path the bitmap is still sharp, so the blur is applied when it is drawn.
                Modifier.fillMaxSize().blur(PhantomModalTokens.BlurRadius)
            } else {
                Modifier.fillMaxSize()
            }
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = m,
                contentScale = ContentScale.Crop,
            )
        }
        // Černý scrim přes celé pozadí.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = scrimAlpha)),
        )
    }
}

/**
 * RenderScript gaussovský blur offscreen bitmapy (RenderScript je od API 31
 * deprecated). Při jakékoliv výjimce vrátí vstup beze změny.
 */
internal fun renderScriptBlur(context: Context, src: Bitmap): Bitmap {
    return try {
        val rs = RenderScript.create(context)
        try {
            // Config can be null for some bitmaps, so it falls back to ARGB_8888, which matches
            // the U8_4 element used by the intrinsic.
            val out = Bitmap.createBitmap(src.width, src.height, src.config ?: Bitmap.Config.ARGB_8888)
            val input = Allocation.createFromBitmap(rs, src)
            val output = Allocation.createFromBitmap(rs, out)
            val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            // ScriptIntrinsicBlur accepts radii only in the range (0, 25].
            script.setRadius(16f)
            script.setInput(input)
            script.forEach(output)
            output.copyTo(out)
            input.destroy()
            output.destroy()
            script.destroy()
            out
        } finally {
            // The context is released in finally, even when a step above throws; the outer catch
            // then returns the unblurred source.
            rs.destroy()
        }
    } catch (_: Throwable) {
        src
    }
}

private fun Context.findActivity(): Activity? {
    var current: Context? = this
    // This unwraps ContextWrapper layers until an Activity is found, and returns null when the
    // chain ends without one.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
