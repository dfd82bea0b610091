package org.evvato.sync.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import java.util.zip.GZIPInputStream

/**
 * Renderer that turns a bundled `.tgs` asset into a [Bitmap] of its first frame.
 *
 * Telegram's animated stickers ship as gzipped Lottie JSON. The asset is
 * gunzipped and parsed with [LottieCompositionFactory.fromJsonInputStreamSync].
 *
 * The renderer caches both the parsed [LottieComposition] (keyed by
 * `codepointKey`) and the rendered [Bitmap] (keyed by
 * `(codepointKey, sizePx, strokeColor)`) so a long message with the same
 * emoji repeated many times only paints it once.
 */
object EmojiSpanRenderer {
    /**
     * Entry count, not bytes: up to 256 bitmaps stay referenced, whatever their pixel size.
     */
    private val bitmapCache = LruCache<String, Bitmap>(256)
    private val compositionCache = LruCache<String, LottieComposition>(128)

    fun render(
        context: Context,
        codepointKey: String,
        sizePx: Int,
        strokeColor: Int,
    ): Bitmap? {
        // Size and colour are part of the key, so the same emoji at another size or tint is
        // painted and cached separately.
        val cacheKey = "$codepointKey-$sizePx-${Integer.toHexString(strokeColor)}"
        bitmapCache.get(cacheKey)?.let { return it }

        // A missing or unparseable asset yields null here, and nothing is cached for it, so each
        // call retries the asset read.
        val composition = loadComposition(context, codepointKey) ?: return null
        val drawable = LottieDrawable().apply {
            this.composition = composition
            // Tint every stroke and fill with the requested colour.
            addValueCallback(
                KeyPath("**"),
                LottieProperty.STROKE_COLOR,
                LottieValueCallback(strokeColor),
            )
            // COLOR covers fills; STROKE_COLOR alone would leave filled shapes in their original
            // colours.
            addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR,
                LottieValueCallback(strokeColor),
            )
            // Pins the first frame; the bitmap is a still, not an animation.
            progress = 0f
        }

        // A sizePx of zero or less makes createBitmap throw; callers must pass a positive size.
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        drawable.setBounds(0, 0, sizePx, sizePx)
        drawable.draw(canvas)
        bitmapCache.put(cacheKey, bmp)
        return bmp
    }

    private fun loadComposition(context: Context, codepointKey: String): LottieComposition? {
        compositionCache.get(codepointKey)?.let { return it }
        // Any failure (absent file, bad gzip, bad JSON) is swallowed and turned into null.
        val composition = runCatching {
            context.assets.open("reactions/$codepointKey.tgs").use { raw ->
                GZIPInputStream(raw).use { gz ->
                    LottieCompositionFactory
                        .fromJsonInputStreamSync(gz, "reactions/$codepointKey")
                        .value
                }
            }
        }.getOrNull()
        // Only successful parses are cached, so a failed key is re-read on every miss.
        if (composition != null) compositionCache.put(codepointKey, composition)
        return composition
    }
}
