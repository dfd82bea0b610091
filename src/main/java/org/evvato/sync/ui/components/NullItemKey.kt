/*
 * Key function that returns null for every item.
 */
package org.evvato.sync.ui.components

private object NullItemKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Nothing? = null
}
