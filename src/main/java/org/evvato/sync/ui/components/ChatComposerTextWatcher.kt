package org.evvato.sync.ui.components

import android.text.Editable
import android.text.TextWatcher

import androidx.compose.runtime.MutableState

/**
 * Caps the text at [hardCap], records its length, applies emoji spans and notifies the
 * controller after each edit.
 *
 * The [applyingSpans] guard makes the watcher return early when it is re-entered while
 * [EmojiSpanApplier.apply] is running.
 */
class ChatComposerTextWatcher(
    private val hardCap: Int,
    private val editText: PhantomEditText,
    private val controller: PhantomComposerController,
    private val textLen: MutableState<Int>
) : TextWatcher {
    // Set while spans are being applied or the text is trimmed so that re-entrant calls are ignored
    private var applyingSpans = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // EmojiSpanApplier edits the same Editable, which calls this method again; without this
        // check the nested call would re-run the cap and the controller notification.
        if (applyingSpans) return
        val len = s?.length ?: 0
        if (len > hardCap) {
            // Deleting from hardCap to the end keeps the first hardCap characters, e.g. 105 chars
            // with a cap of 100 drops the last 5.
            applyingSpans = true
            try {
                s!!.delete(hardCap, len)
            } finally {
                applyingSpans = false
            }
            textLen.value = hardCap
        } else {
            textLen.value = len
        }
        // An empty or null buffer has nothing to span, so the applier is skipped.
        if (s != null && s.isNotEmpty()) {
            applyingSpans = true
            try {
                EmojiSpanApplier.apply(
                    editText.context,
                    s,
                    editText.textSize.toInt(),
                    editText.currentTextColor
                )
            } finally {
                // Reset in finally so an exception from the applier never leaves later edits
                // ignored.
                applyingSpans = false
            }
        }
        // Edits the controller itself pushed are not echoed back to it.
        if (!controller.isUpdatingFromController()) {
            controller.onTextChanged()
        }
    }
}
