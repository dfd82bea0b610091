/*
 * An EditText that never opens a selection action mode and reports, through one callback, each
 * selection change and each loss of focus.
 */
package org.evvato.sync.ui.components

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ActionMode
import androidx.appcompat.widget.AppCompatEditText

class PhantomEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    var onSelectionChange: (() -> Unit)? = null

    // Suppress the text selection action mode
    override fun startActionMode(callback: ActionMode.Callback?): ActionMode? = null
    /**
     * Both overloads return null, so neither action mode type starts.
     */
    override fun startActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? = null

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // Runs after super, so the listener reads the updated selection.
        onSelectionChange?.invoke()
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        // Gaining focus is not reported here.
        if (!focused) onSelectionChange?.invoke()
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
    }
}
