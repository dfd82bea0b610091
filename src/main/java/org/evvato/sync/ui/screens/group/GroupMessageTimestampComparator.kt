/*
 * Orders elements by GroupMessage timestamp, ascending; comparing an element that isn't a
 * GroupMessage throws ClassCastException.
 */
package org.evvato.sync.ui.screens.group

import kotlin.comparisons.compareValues
import org.evvato.sync.data.model.GroupMessage

class GroupMessageTimestampComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as GroupMessage).timestamp,
        (b as GroupMessage).timestamp
    )
}
