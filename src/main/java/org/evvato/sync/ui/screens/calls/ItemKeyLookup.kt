/*
 * Turns a key function for one item into a lookup by index over items.
 */
package org.evvato.sync.ui.screens.calls

internal class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
