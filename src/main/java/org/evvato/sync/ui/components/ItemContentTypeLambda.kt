/*
 * Turns a list index into its MessageGroupInfo item and returns the contentType function's result
 * for that item.
 */
package org.evvato.sync.ui.components

import org.evvato.sync.ui.components.bubble.MessageGroupInfo

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any,
    private val items: List<MessageGroupInfo<*>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
