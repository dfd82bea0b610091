/*
 * Shows the all-media entry of the album list as an AlbumRow that covers every loaded item.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import org.evvato.sync.R

@Composable
fun LazyItemScope.AllMediaItem(
    allMediaItems: SnapshotStateList<MediaItem>,
    selectedAlbum: MutableState<String?>,
    showAlbumPicker: MutableState<Boolean>,
) {
    // A null selectedAlbum means all media, so this row is selected then and clicking it clears
    // the album; an empty list gives no cover.
    AlbumRow(
        name = stringResource(R.string.picker_all_media),
        count = allMediaItems.size,
        coverUri = allMediaItems.firstOrNull()?.uri,
        isSelected = selectedAlbum.value == null,
        onClick = {
            selectedAlbum.value = null
            showAlbumPicker.value = false
        },
    )
}
