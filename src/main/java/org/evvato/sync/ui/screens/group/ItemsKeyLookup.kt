/*
 * Turns a per-item key selector into a lookup by list index.
 */
package org.evvato.sync.ui.screens.group

class ItemsKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
