/*
 * Orders albums by count, largest first, by swapping the arguments.
 */
package org.evvato.sync.ui.components

import kotlin.comparisons.compareValues

internal class AlbumCountComparator : Comparator<Album> {
    override fun compare(a: Album, b: Album): Int = compareValues(b.count, a.count)
}
