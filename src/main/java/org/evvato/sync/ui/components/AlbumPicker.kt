package org.evvato.sync.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

/** One folder of the device gallery: its name, item count and newest item as cover. */
data class Album(val name: String, val count: Int, val coverUri: Uri?)

/** Kind of a gallery item; a video carries a duration badge. */
enum class MediaType {
    IMAGE, VIDEO;

    /** m:ss, e.g. 75 000 ms gives "1:15". */
    fun formatDuration(ms: Long): String {
        val s = ms / 1000
        return "%d:%02d".format(s / 60, s % 60)
    }
}

/** Album list laid over the media grid: "all media" first, then each album; a pick closes it. */
@Composable
fun AlbumPicker(
    colorScheme: ColorScheme,
    albums: SnapshotStateList<Album>,
    allMediaItems: SnapshotStateList<MediaItem>,
    selectedAlbum: MutableState<String?>,
    showAlbumPicker: MutableState<Boolean>,
) {
    LazyColumn(Modifier.fillMaxSize().background(colorScheme.background)) {
        item { AllMediaItem(allMediaItems, selectedAlbum, showAlbumPicker) }
        items(albums, key = { it.name }) { album ->
            AlbumRow(album.name, album.count, album.coverUri, selectedAlbum.value == album.name, AlbumPick(album, selectedAlbum, showAlbumPicker))
        }
    }
}
