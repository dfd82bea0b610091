/*
 * Click handler that removes an already selected item or adds an unselected one.
 */
package org.evvato.sync.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList

private class MediaItemToggle(
    private val isSelected: Boolean,
    private val selected: SnapshotStateList<MediaItem>,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        // isSelected is fixed when the handler is built, so it does not re-read the list.
        if (isSelected) {
            selected.remove(item)
            return
        }
        // At most 10 items can be selected at once
        if (selected.size < 10) selected.add(item)
    }
}
