/*
 * Adapts a per-item content-type selector into a lookup by index, allowing null items.
 */
package org.evvato.sync.ui.screens.group

class ItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
