/*
 * Sends WebRTC video frames through an EglRenderer that draws onto a Surface wrapped around this
 * view's SurfaceTexture. Two lifecycles meet here: init and release manage the GL renderer from a
 * shared EGL context, while the listener callbacks create and destroy the output surface. Either
 * one may come first, so init and onSurfaceTextureAvailable each check whether the other has
 * already happened. Mirror and scaling settings are stored in pending fields, so they can be set
 * before init and are applied once it runs. Size callbacks recompute the crop aspect whenever the
 * surface changes.
 */
package org.evvato.sync.ui.components

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import java.util.concurrent.CountDownLatch

import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Lightweight TextureView-based renderer for WebRTC video tracks.
 */
class TextureVideoRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextureView(context, attrs), VideoSink, TextureView.SurfaceTextureListener {

    private val resourceName = "TextureVideoRenderer"
    private val eglRenderer = EglRenderer(resourceName)
    private var renderSurface: Surface? = null
    /**
     * Stops init from running twice and makes release do nothing before init.
     */
    private var initialised = false
    private var pendingMirror = false
    private var pendingScalingType: RendererCommon.ScalingType? = null

    // Surface dimensions, needed to compute aspect ratio for scaling
    private var surfaceWidth = 0
    private var surfaceHeight = 0

    /**
     * The view registers itself as its own listener, so surface callbacks arrive without the
     * caller wiring them up.
     */
    init {
        surfaceTextureListener = this
    }

    fun init(sharedContext: EglBase.Context) {
        if (initialised) return
        eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
        initialised = true
        // The surface may have become available before the renderer was initialised
        if (renderSurface == null && isAvailable) surfaceTexture?.let { renderSurface = Surface(it) }
        // If no surface exists yet, onSurfaceTextureAvailable attaches it later, because
        // initialised is already true by then.
        renderSurface?.let { eglRenderer.createEglSurface(it) }
        eglRenderer.setMirror(pendingMirror)
        applyLayoutAspect()
    }

    fun setMirror(mirror: Boolean) {
        pendingMirror = mirror
        if (initialised) eglRenderer.setMirror(mirror)
    }

    /**
     * Before init, applyLayoutAspect returns early; the stored type is applied when init calls
     * applyLayoutAspect.
     */
    fun setScalingType(type: RendererCommon.ScalingType) {
        pendingScalingType = type
        applyLayoutAspect()
    }

    fun release() {
        if (!initialised) return
        eglRenderer.release()
        renderSurface?.release()
        renderSurface = null
        initialised = false
    }

    override fun onFrame(frame: VideoFrame) {
        eglRenderer.onFrame(frame)
    }

    // ── SurfaceTextureListener ────────────────────────────────

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        renderSurface = Surface(st)
        surfaceWidth = width
        surfaceHeight = height
        if (initialised) {
            eglRenderer.createEglSurface(renderSurface)
        }
        applyLayoutAspect()
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
        applyLayoutAspect()
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        // Blocks the calling thread until the renderer reports that its EGL surface is released,
        // so the Surface below is not released while GL may still draw to it. Returning true lets
        // TextureView release the SurfaceTexture itself.
        val latch = CountDownLatch(1)
        eglRenderer.releaseEglSurface { latch.countDown() }
        latch.await()
        renderSurface?.release()
        renderSurface = null
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
        // no-op
    }

    // ── Internal ──────────────────────────────────────────────

    private fun applyLayoutAspect() {
        if (!initialised) return
        // With no scaling type set yet, the renderer's aspect setting is left unchanged.
        val scaling = pendingScalingType ?: return
        // Example: a 1080x1920 surface with SCALE_ASPECT_FILL gives 0.5625, and frames are cropped
        // to that shape. A zero height avoids the division and yields 0, the same value other
        // scaling types send, which EglRenderer treats as no cropping.
        val aspect = when (scaling) {
            RendererCommon.ScalingType.SCALE_ASPECT_FILL -> {
                // Fill the view — crop excess. Use layout aspect as-is.
                if (surfaceHeight > 0) surfaceWidth.toFloat() / surfaceHeight.toFloat() else 0f
            }
            else -> 0f // Other scaling types: no fixed layout aspect
        }
        eglRenderer.setLayoutAspectRatio(aspect)
    }
}
