package org.evvato.sync.ui.components

import android.content.Context
import android.text.Editable
import android.text.Spannable
import android.text.style.ImageSpan

/**
 * Scans [editable] for emoji from [EmojiPack] and replaces each with an inline [ImageSpan]
 * rendered via [EmojiSpanRenderer]. Existing [ImageSpan]s in the editable are removed first
 * so calling this in a `TextWatcher.afterTextChanged` is idempotent and safe to re-run on
 * every text change.
 *
 * Anything that does not match the pack is left untouched — unknown emoji stay as plain text.
 */
object EmojiSpanApplier {
    fun apply(context: Context, editable: Editable, textSizePx: Int, strokeColor: Int) {
        // 1. Remove existing ImageSpans
        val spans = editable.getSpans(0, editable.length, ImageSpan::class.java)
        // Removing every ImageSpan first means a rerun cannot stack spans, but it also drops
        // ImageSpans the pack did not add.
        for (span in spans) editable.removeSpan(span)

        // 2. Walk text, match emoji, insert ImageSpan
        val text = editable.toString()
        var i = 0
        while (i < text.length) {
            // When nothing matches here, skip one whole code point so a surrogate pair is never
            // split.
            val match = matchPackEmojiAt(text, i) ?: run {
                i += Character.charCount(text.codePointAt(i))
                continue
            }
            val (key, len) = match
            val bmp = EmojiSpanRenderer.render(context, key, textSizePx, strokeColor)
            // When rendering fails, the emoji is left as plain text, and the scan still moves past
            // it.
            if (bmp != null) {
                val span = ImageSpan(context, bmp, ImageSpan.ALIGN_BASELINE)
                // Exclusive-exclusive means text typed at either edge stays outside the span.
                editable.setSpan(span, i, i + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            i += len
        }
    }

}
