/*
 * One shared singleton serves every default use of this selector.
 */
package org.evvato.sync.ui.screens.group

// Default for items: every item maps to null.
internal object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
