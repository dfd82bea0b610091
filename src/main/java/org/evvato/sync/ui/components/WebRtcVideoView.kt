/*
 * Two composables put WebRTC video renderers inside Compose and feed a VideoTrack into them. Each
 * keeps the renderer it creates and an initialised flag in remembered state. The view factory
 * stores the renderer and initialises it at once if the EGL context already exists; otherwise a
 * LaunchedEffect keyed on renderer and context does it later. A second effect attaches the track
 * as a sink only after initialisation and detaches it when any key changes. A third effect
 * releases the renderer when the composable leaves composition. The second composable also logs
 * each step and can clip to rounded corners.
 */
package org.evvato.sync.ui.components

import android.graphics.Outline
import android.util.Log
import android.view.View
import android.view.ViewOutlineProvider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

private const val TAG = "WebRtcVideoView"

/**
 * Hosts a [TextureVideoRenderer] inside Compose via [AndroidView] and binds
 * the given [VideoTrack] as a sink for the lifetime of the composable.
 */
@Composable
fun TextureWebRtcVideoView(
    track: VideoTrack?,
    eglContext: EglBase.Context?,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    fitMode: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL,
) {
    // The factory writes this state, so its first assignment triggers recomposition and reruns the
    // effects keyed on it.
    val rendererRef = remember { mutableStateOf<TextureVideoRenderer?>(null) }
    // The factory and the LaunchedEffect both check this flag, so init runs at most once for
    // whichever path sees the context first.
    val rendererInitialised = remember { mutableStateOf(false) }

    // Initialise as soon as both renderer and eglContext are available.
    LaunchedEffect(rendererRef.value, eglContext) {
        val r = rendererRef.value
        if (r != null && eglContext != null && !rendererInitialised.value) {
            r.init(eglContext)
            // Scaling and mirror are read only here and in the factory. Later changes to these
            // parameters do not reach a renderer that is already initialised, because update does
            // nothing.
            r.setScalingType(fitMode)
            r.setMirror(mirror)
            rendererInitialised.value = true
        }
    }

    // With these keys, switching track from A to B first runs the old onDispose, which removes A's
    // sink, and then adds B.
    DisposableEffect(track, rendererRef.value, rendererInitialised.value) {
        val r = rendererRef.value
        val t = track
        if (r != null && rendererInitialised.value && t != null) {
            // Any exception from addSink is swallowed, and the dispose block still tries
            // removeSink.
            runCatching { t.addSink(r) }
            onDispose {
                runCatching { t.removeSink(r) }
            }
        } else {
            onDispose { }
        }
    }

    // Keyed on Unit, this runs once and releases the renderer only when the composable leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            rendererRef.value?.release()
            rendererRef.value = null
        }
    }

    AndroidView(
        factory = { ctx ->
            TextureVideoRenderer(ctx).also { r ->
                rendererRef.value = r
                // This has the same guard as the LaunchedEffect, so an early init here makes that
                // effect skip.
                if (eglContext != null && !rendererInitialised.value) {
                    r.init(eglContext)
                    r.setScalingType(fitMode)
                    r.setMirror(mirror)
                    rendererInitialised.value = true
                }
            }
        },
        modifier = modifier,
        update = { /* no-op */ },
    )
}

/**
 * Hosts a WebRTC [SurfaceViewRenderer] inside Compose via [AndroidView] and binds
 * the given [VideoTrack] as a sink for the lifetime of the composable.
 *
 * When called with `track = null`, no sink is bound.
 *
 * [cornerRadius] clips the rendered view to a rounded rectangle.
 */
@Composable
fun WebRtcVideoView(
    track: VideoTrack?,
    eglContext: EglBase.Context?,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    fitMode: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL,
    cornerRadius: Dp = 0.dp,
) {
    val density = LocalDensity.current
    // This is computed on every composition, but the factory captures it only once. For example,
    // 8.dp at density 2.0 becomes 16f.
    val cornerPx = with(density) { cornerRadius.toPx() }
    val rendererRef = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    val rendererInitialised = remember { mutableStateOf(false) }

    // Initialise the SurfaceViewRenderer as soon as both the renderer and eglContext
    // are available.
    LaunchedEffect(rendererRef.value, eglContext) {
        val r = rendererRef.value
        if (r != null && eglContext != null && !rendererInitialised.value) {
            Log.d(TAG, "init renderer mirror=$mirror track=${track?.id()}")
            r.init(eglContext, null)
            r.setScalingType(fitMode)
            r.setMirror(mirror)
            r.setEnableHardwareScaler(true)
            rendererInitialised.value = true
            Log.d(TAG, "renderer initialised")
        }
    }

    DisposableEffect(track, rendererRef.value, rendererInitialised.value) {
        val r = rendererRef.value
        val t = track
        if (r != null && rendererInitialised.value && t != null) {
            // The id call is guarded and falls back to a placeholder if it throws. It is captured
            // here so the dispose log shows the same id.
            val trackId = runCatching { t.id() }.getOrDefault("<disposed>")
            Log.d(TAG, "addSink track=$trackId mirror=$mirror")
            // A failure is only logged, and the onDispose below is still registered.
            runCatching { t.addSink(r) }.onFailure { Log.e(TAG, "addSink failed: ${it.message}") }
            onDispose {
                Log.d(TAG, "removeSink track=$trackId")
                runCatching { t.removeSink(r) }
            }
        } else {
            Log.d(TAG, "sink skipped: renderer=${r != null} initialised=${rendererInitialised.value} track=${t != null}")
            onDispose { }
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            rendererRef.value?.release()
            rendererRef.value = null
        }
    }

    AndroidView(
        factory = { ctx ->
            Log.d(TAG, "factory: create SurfaceViewRenderer eglContext=${eglContext != null}")
            SurfaceViewRenderer(ctx).also { svr ->
                rendererRef.value = svr
                // A zero radius leaves the view's default outline and sets no clipping.
                if (cornerPx > 0f) {
                    svr.outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) {
                            // The outline uses the view's current size each time it is queried, so
                            // the rounding follows layout changes.
                            outline.setRoundRect(0, 0, view.width, view.height, cornerPx)
                        }
                    }
                    svr.clipToOutline = true
                }
                // If the eglContext is already available at factory time, init immediately.
                // Otherwise, LaunchedEffect will init once eglContext lands.
                if (eglContext != null && !rendererInitialised.value) {
                    Log.d(TAG, "factory: init early (eglContext available)")
                    svr.init(eglContext, null)
                    svr.setScalingType(fitMode)
                    svr.setMirror(mirror)
                    svr.setEnableHardwareScaler(true)
                    rendererInitialised.value = true
                }
            }
        },
        modifier = modifier,
        update = { _ -> },
    )
}
