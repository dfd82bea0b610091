/*
 * Key function that ignores its argument and always returns null.
 */
package org.evvato.sync.ui.screens.calls

internal object NullItemKey : (Any?) -> Nothing? { override fun invoke(context: Any?): Nothing? = null }
