// Stand-in for WebRTC's video renderers (native library, GL): no frames arrive and nothing is drawn; settings are kept.
package org.webrtc

import android.content.Context
import android.view.Surface
import android.view.SurfaceView

/** A decoded frame; none are produced here. */
class VideoFrame private constructor()

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

object RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FILL }

    interface RendererEvents
}

class GlRectDrawer

class EglRenderer(val name: String) : VideoSink {
    private var context: EglBase.Context? = null
    private var surface: Surface? = null
    var mirror = false
        private set
    var layoutAspectRatio = 0f
        private set

    fun init(sharedContext: EglBase.Context, configAttributes: IntArray, drawer: GlRectDrawer) { context = sharedContext }
    fun createEglSurface(surface: Surface?) { this.surface = surface }
    fun releaseEglSurface(completionCallback: Runnable) { surface = null; completionCallback.run() }
    fun setMirror(mirror: Boolean) { this.mirror = mirror }
    fun setLayoutAspectRatio(aspect: Float) { layoutAspectRatio = aspect }
    fun release() { context = null; surface = null }
    override fun onFrame(frame: VideoFrame) {}
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private val renderer = EglRenderer("SurfaceViewRenderer")
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL
    private var hardwareScaler = false

    fun init(sharedContext: EglBase.Context, events: RendererCommon.RendererEvents?) {
        renderer.init(sharedContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
    }
    fun setScalingType(type: RendererCommon.ScalingType) { scalingType = type }
    fun setMirror(mirror: Boolean) = renderer.setMirror(mirror)
    fun setEnableHardwareScaler(enabled: Boolean) { hardwareScaler = enabled }
    fun release() = renderer.release()
    override fun onFrame(frame: VideoFrame) = renderer.onFrame(frame)
}
