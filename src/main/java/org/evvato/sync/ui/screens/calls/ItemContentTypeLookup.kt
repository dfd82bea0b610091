/*
 * Turns a content-type function for one item into a lookup by index over items.
 */
package org.evvato.sync.ui.screens.calls

internal class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
