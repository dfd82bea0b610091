/*
 * Orders chat messages by their timestamp field, earliest first, using compareValues.
 */
package org.evvato.sync.ui.screens.chat

import org.evvato.sync.data.model.Message

class MessageTimestampComparator : Comparator<Message> {
    public override fun compare(a: Message, b: Message): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
