package org.evvato.sync.ui.components

import android.graphics.Typeface
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BulletSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.inputmethod.BaseInputConnection
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.evvato.sync.ui.components.richtext.RichToolbarFlags

/**
 * Direct-manipulation controller for the composer.
 *
 * Owns a reference to the live PhantomEditText and provides:
 *  - styling operations (bold, italic, underline, strikethrough, lists)
 *  - reactive style-flag state for the toolbar
 *  - text consumption that returns formatted HTML when styles are present,
 *    trimmed plain text otherwise
 */
class PhantomComposerController {

    private var editText: PhantomEditText? = null

    private var lastSelection: Pair<Int, Int>? = null

    /**
     * If setText is called before the EditText is registered, stash the text
     * here and apply it once attach() is called.
     */
    private var pendingText: String? = null
    private var pendingIsRich: Boolean = false

    /**
     * Set while the controller itself is changing the text
     * (setText, applyText, toggle*).
     */
    private var isUpdatingFromController: Boolean = false

    var flags by mutableStateOf(RichToolbarFlags())
        private set

    var hasSelection by mutableStateOf(false)
        private set

    var focused by mutableStateOf(false)

    fun attach(et: PhantomEditText) {
        editText = et
        // Text set before attach() is applied here once. pendingText is reset first, so a second
        // attach() does not apply it again.
        pendingText?.let {
            pendingText = null
            applyText(et, it, pendingIsRich)
        }
        recomputeFlags()
    }

    fun detach() {
        editText = null
        // Flags are reset so the toolbar shows no active styles while no editor is attached.
        flags = RichToolbarFlags()
        hasSelection = false
        focused = false
    }

    fun onSelectionChanged() {
        editText?.let { et ->
            val s = et.selectionStart
            val e = et.selectionEnd
            // Only non-empty ranges are cached; a plain caret move keeps the previous range, so
            // resolveSelectionRange can still reuse it.
            if (s >= 0 && e >= s && e > s) {
                lastSelection = s to e
            }
        }
        recomputeFlags()
    }

    fun onTextChanged() {
        recomputeFlags()
    }

    private fun recomputeFlags() {
        val et = editText ?: return
        val text = et.text ?: run {
            flags = RichToolbarFlags()
            hasSelection = false
            return
        }
        val s = et.selectionStart
        val e = et.selectionEnd
        if (s < 0 || e < 0) {
            flags = RichToolbarFlags()
            hasSelection = false
            return
        }
        hasSelection = e > s
        // With a bare caret the probe is the one character before it, so typing after bold text
        // shows Bold as active. At position 0 the probe is 0..0, which hasStyleSpan and
        // hasSpanType treat as empty and report every flag off.
        val probeStart = if (e > s) s else (s - 1).coerceAtLeast(0)
        val probeEnd = if (e > s) e else s
        flags = RichToolbarFlags(
            hasStyleSpan(text, probeStart, probeEnd, Typeface.BOLD),
            hasStyleSpan(text, probeStart, probeEnd, Typeface.ITALIC),
            hasSpanType(text, probeStart, probeEnd, UnderlineSpan::class.java),
            hasSpanType(text, probeStart, probeEnd, StrikethroughSpan::class.java),
            hasSpanType(text, probeStart, probeEnd, BulletSpan::class.java),
            false
        )
    }

    fun toggleBold() = toggleStyleSpan(Typeface.BOLD)
    fun toggleItalic() = toggleStyleSpan(Typeface.ITALIC)
    fun toggleUnderline() = toggleSpanType(UnderlineSpan::class.java) { UnderlineSpan() }
    fun toggleStrikethrough() = toggleSpanType(StrikethroughSpan::class.java) { StrikethroughSpan() }

    /** Toggle a bullet span on the current line. */
    fun toggleUnorderedList() = toggleBulletSpanOnLine()

    /** Also toggles a BulletSpan on the current line; there is no separate numbered span. */
    fun toggleOrderedList() = toggleBulletSpanOnLine()

    fun isEmpty(): Boolean = editText?.text.isNullOrEmpty()

    /** Returns the current EditText text as a plain String (no conversion to HTML). */
    fun textPlain(): String = editText?.text?.toString() ?: ""

    fun setText(text: String, isRich: Boolean = false) {
        val et = editText
        if (et == null) {
            pendingText = text
            pendingIsRich = isRich
            return
        }
        applyText(et, text, isRich)
        recomputeFlags()
    }

    fun clear() {
        // Dropping the pending text stops a later attach() from restoring text that was cleared
        // before the view existed.
        pendingText = null
        lastSelection = null
        val et = editText ?: return
        isUpdatingFromController = true
        try {
            et.setText("")
        } finally {
            isUpdatingFromController = false
        }
        recomputeFlags()
    }

    /** Appends text at the end of the field and moves the caret there. */
    fun appendText(text: String) {
        val et = editText ?: return
        isUpdatingFromController = true
        try {
            // Appending to the live Editable keeps the existing spans; the caret then moves to the
            // end of the text.
            val editable = et.text ?: SpannableStringBuilder()
            editable.append(text)
            et.setText(editable)
            et.setSelection(editable.length)
        } finally {
            isUpdatingFromController = false
        }
        recomputeFlags()
    }

    /**
     * Returns the composed text as HTML if any formatting spans are present,
     * otherwise trimmed plain text. Clears the field before returning.
     */
    fun consumeText(): Pair<String, Boolean> {
        val et = editText ?: return Pair("", false)
        // Composing spans left by the keyboard are stripped first. Otherwise the getSpans check
        // below would see them as spans, and Html.toHtml would run on text still in
        // mid-composition.
        et.text?.let { BaseInputConnection.removeComposingSpans(it) }
        val spanned = et.text
        val plain = spanned?.toString() ?: et.text?.toString() ?: ""
        val hasFormatting = spanned != null && run {
            val spans = spanned.getSpans(0, spanned.length, Any::class.java)
            spans.any { span -> isFormattingSpan(span) }
        }
        val result = if (hasFormatting) {
            // The text is rich only if it holds a formatting span, not just any span.
            // Regular-style StyleSpans do not count.
            Html.toHtml(spanned!!, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE) to true
        } else {
            plain.trim() to false
        }
        // The result is built before clear() runs, because clear() empties the same Editable that
        // spanned refers to.
        clear()
        return result
    }

    fun isUpdatingFromController(): Boolean = isUpdatingFromController

    fun cut() { editText?.onTextContextMenuItem(android.R.id.cut) }
    fun copy() { editText?.onTextContextMenuItem(android.R.id.copy) }
    fun paste() { editText?.onTextContextMenuItem(android.R.id.paste) }
    fun selectAll() { editText?.onTextContextMenuItem(android.R.id.selectAll) }

    // ── Internal span helpers ──────────────────────────────────────────────

    private fun isFormattingSpan(span: Any?): Boolean = when (span) {
        is StyleSpan      -> span.style == Typeface.BOLD || span.style == Typeface.ITALIC || span.style == Typeface.BOLD_ITALIC
        is UnderlineSpan  -> true
        is StrikethroughSpan -> true
        is BulletSpan     -> true
        else              -> false
    }

    private fun hasStyleSpan(text: Spanned, start: Int, end: Int, style: Int): Boolean {
        if (start >= end) return false
        val spans = text.getSpans(start, end, StyleSpan::class.java) ?: return false
        return spans.any { sp ->
            (sp.style == style ||
                (style == Typeface.BOLD && sp.style == Typeface.BOLD_ITALIC) ||
                (style == Typeface.ITALIC && sp.style == Typeface.BOLD_ITALIC)
            ) && text.getSpanStart(sp) <= start && text.getSpanEnd(sp) >= end
        }
    }

    private fun <T> hasSpanType(text: Spanned, start: Int, end: Int, clazz: Class<T>): Boolean {
        if (start >= end) return false
        val spans = text.getSpans(start, end, clazz) ?: return false
        return spans.any { sp ->
            text.getSpanStart(sp) <= start && text.getSpanEnd(sp) >= end
        }
    }

    private fun toggleStyleSpan(style: Int) {
        val et = editText ?: return
        val text = et.text ?: return
        val (start, end) = resolveSelectionRange(et) ?: return
        val active = hasStyleSpan(text, start, end, style)

        forceRedrawAfter(et) {
            if (active) {
                val spans = text.getSpans(start, end, StyleSpan::class.java)
                for (sp in spans) {
                    // Removing BOLD from a BOLD_ITALIC span drops the italic too; the pieces put
                    // back outside the range keep the original style, and inside the range the
                    // other style is put back on its own.
                    if (sp.style == style || (style == Typeface.BOLD && sp.style == Typeface.BOLD_ITALIC) || (style == Typeface.ITALIC && sp.style == Typeface.BOLD_ITALIC)) {
                        val sStart = text.getSpanStart(sp)
                        val sEnd = text.getSpanEnd(sp)
                        text.removeSpan(sp)
                        // These re-create the parts of the span that lie outside the range, so
                        // only the selected slice loses the style. Example: bold 0..10 with
                        // selection 3..6 leaves bold on 0..3 and 6..10.
                        if (sStart < start) text.setSpan(StyleSpan(sp.style), sStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        if (sEnd > end)  text.setSpan(StyleSpan(sp.style), end,    sEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        if (sp.style == Typeface.BOLD_ITALIC && style != Typeface.BOLD_ITALIC && maxOf(sStart, start) < minOf(sEnd, end)) {
                            val other = if (style == Typeface.BOLD) Typeface.ITALIC else Typeface.BOLD
                            text.setSpan(StyleSpan(other), maxOf(sStart, start), minOf(sEnd, end), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
            } else {
                text.setSpan(StyleSpan(style), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        recomputeFlags()
    }

    private fun <T> toggleSpanType(clazz: Class<T>, factory: () -> Any) {
        val et = editText ?: return
        val text = et.text ?: return
        val (start, end) = resolveSelectionRange(et) ?: return
        val active = hasSpanType(text, start, end, clazz)

        forceRedrawAfter(et) {
            if (active) {
                val spans = text.getSpans(start, end, clazz)
                for (sp in spans) {
                    val sStart = text.getSpanStart(sp)
                    val sEnd = text.getSpanEnd(sp)
                    text.removeSpan(sp)
                    // The factory builds a fresh span for each piece; the removed span object is
                    // never reused for two ranges.
                    if (sStart < start) text.setSpan(factory(), sStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    if (sEnd > end) text.setSpan(factory(), end, sEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } else {
                text.setSpan(factory(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        recomputeFlags()
    }

    // ── Internal block helpers ─────────────────────────────────────────────

    /**
     * Invokes the given span mutation block, then re-sets the text as a fresh
     * copy so the changed spans get drawn. The selection is saved before and
     * restored after the setText, and the view is invalidated.
     */
    private inline fun forceRedrawAfter(et: PhantomEditText, block: () -> Unit) {
        block()
        val current = et.text ?: return
        val savedStart = et.selectionStart.coerceAtLeast(0)
        // Clamping keeps end >= start after a -1 selection, so setSelection receives an ordered
        // pair.
        val savedEnd = et.selectionEnd.coerceAtLeast(savedStart)
        isUpdatingFromController = true
        try {
            // Setting a copy of the text makes the editor redraw the changed spans. The flag is
            // raised around it so text listeners can tell this change apart from user typing.
            et.setText(SpannableStringBuilder(current))
            val len = et.text?.length ?: 0
            // The restored selection is clamped to the new length in case the text got shorter.
            et.setSelection(savedStart.coerceAtMost(len), savedEnd.coerceAtMost(len))
        } finally {
            isUpdatingFromController = false
        }
        et.invalidate()
    }

    /**
     * Resolves the selection range to operate on: the live selection if it is
     * a valid non-empty range, otherwise the last non-empty selection, clamped
     * to the current text. When the saved range is used, it is selected in the
     * editor again. Returns null if neither gives a non-empty range.
     */
    private fun resolveSelectionRange(et: PhantomEditText): Pair<Int, Int>? {
        val text = et.text
        val docLen = text?.length ?: 0

        val liveStart = et.selectionStart
        val liveEnd = et.selectionEnd
        // A collapsed caret (start == end) or a -1 selection fails this check, so toolbar actions
        // fall back to the last non-empty selection recorded in onSelectionChanged. That keeps a
        // tap on the toolbar, which may move the caret or drop the selection, applying to the
        // range the user had marked.
        if (liveStart in 0..docLen && liveStart <= liveEnd && liveEnd <= docLen && liveEnd > liveStart) {
            return liveStart to liveEnd
        }

        val cached = lastSelection ?: return null
        val s = cached.first.coerceIn(0, docLen)
        // The cached range may be older than the current text, so both ends are clamped. If the
        // text shrank past the cached start, the range collapses and null is returned.
        val e = cached.second.coerceIn(s, docLen)
        if (e <= s) return null

        // Restore the saved range as the editor's selection.
        et.requestFocus()
        et.setSelection(s, e)
        return s to e
    }

    private fun toggleBulletSpanOnLine() {
        val et = editText ?: return
        val text = et.text ?: return
        // Bullets still work with a bare caret: the caret position is used as an empty range, and
        // it is widened to the whole line below.
        val (selStart, selEnd) = resolveSelectionRange(et)
            ?: (et.selectionStart.coerceAtLeast(0) to
                et.selectionEnd.coerceAtLeast(et.selectionStart.coerceAtLeast(0)))

        var lineStart = selStart
        // Expands outward to the enclosing newlines, so the bullet covers whole lines. A selection
        // that spans several lines gets one span across all of them.
        while (lineStart > 0 && text[lineStart - 1] != '\n') lineStart--
        var lineEnd = selEnd
        while (lineEnd < text.length && text[lineEnd] != '\n') lineEnd++
        if (lineEnd == lineStart) return

        val existing = text.getSpans(lineStart, lineEnd, BulletSpan::class.java)
        // Any bullet that overlaps the line range counts, and all of those spans are removed, even
        // ones that reach past the range.
        if (existing.isNotEmpty()) {
            existing.forEach { text.removeSpan(it) }
        } else {
            text.setSpan(BulletSpan(), lineStart, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        recomputeFlags()
    }

    // ── Text loading ───────────────────────────────────────────────────────

    private fun applyText(et: PhantomEditText, text: String, isRich: Boolean) {
        isUpdatingFromController = true
        try {
            if (isRich) {
                et.setText(
                    Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
                )
            } else {
                et.setText(text)
            }
            // The caret is placed at the end of the loaded text. With rich input this is the
            // length of the converted text, not of the HTML string.
            et.setSelection(et.text?.length ?: 0)
        } finally {
            isUpdatingFromController = false
        }
    }

}
