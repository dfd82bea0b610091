/*
 * Maps a list index to its MessageGroupInfo item and returns the key function's result, which may
 * be null.
 */
package org.evvato.sync.ui.components

import org.evvato.sync.ui.components.bubble.MessageGroupInfo

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<MessageGroupInfo<*>>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
