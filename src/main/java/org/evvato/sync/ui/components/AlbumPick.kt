/*
 * Click handler that selects the given album's name and then closes the album picker.
 */
package org.evvato.sync.ui.components

import androidx.compose.runtime.MutableState

internal class AlbumPick(
    private val album: Album,
    private val selectedAlbum: MutableState<String?>,
    private val showAlbumPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedAlbum.value = album.name
        showAlbumPicker.value = false
    }
}
