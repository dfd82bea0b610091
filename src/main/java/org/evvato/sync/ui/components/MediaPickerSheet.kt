/*
 * Shows a bottom sheet for picking gallery photos and videos and sending them as one batch. It
 * first checks the gallery permission and asks for it if needed. Once granted, it loads all media
 * on the IO dispatcher and groups it into albums ordered by size. The selected album filters a
 * three-column grid whose first cell is a camera tile. Tapping a tile adds it to or removes it
 * from an ordered selection, and the send button hands a copy of that selection to onSend. A
 * fading album overlay sits above the grid, and AlbumRow draws one entry with a thumbnail, a name
 * and a count.
 */
package org.evvato.sync.ui.components

import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evvato.sync.R
import org.evvato.sync.ui.components.permission.AppPermission
import org.evvato.sync.ui.components.permission.PermissionGate
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import java.util.LinkedHashMap

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MediaPickerSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    onSend: (List<MediaItem>) -> Unit,
    onCamera: () -> Unit,
) {
    // Returning early removes the sheet from composition, so every remembered value below
    // (selection, album filter, loaded media) is discarded; reopening starts with an empty
    // selection and the "all media" view.
    if (!visible) return

    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors

    // Keeping the partially expanded state lets the sheet open at half height first; only a full
    // expansion switches the header to the back-button layout.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = false,
    )

    // snapshotFlow tracks value change efficiently without causing recomposition
    val isExpanded = remember { mutableStateOf(false) }
    // Keyed on the sheet state, so the collector starts once and mirrors each settled sheet value
    // into isExpanded, which drives both the drag handle and the back button.
    LaunchedEffect(sheetState) {
        snapshotFlow { sheetState.currentValue }.collect { value ->
            isExpanded.value = value == SheetValue.Expanded
        }
    }

    // The permission is read once, on the first composition, and remembered; after that it changes
    // only through PermissionGate's onGranted, not by checking again.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, AppPermission.GALLERY.manifestName()) ==
                PackageManager.PERMISSION_GRANTED
        )
    }

    // While the permission is missing, the gate is composed next to the sheet; cancelling does
    // nothing, so the sheet stays open and shows the permission-needed text in place of the grid.
    if (!hasPermission) {
        PermissionGate(
            permission = AppPermission.GALLERY,
            onGranted = { hasPermission = true },
            onCancel = { },
        )
    }

    val allMediaItems = remember { mutableStateListOf<MediaItem>() }
    val albums = remember { mutableStateListOf<Album>() }
    val selectedAlbum = remember { mutableStateOf<String?>(null) } // null = 全部
    val showAlbumPicker = remember { mutableStateOf(false) }

    // Re-runs when hasPermission flips to true, so media loads as soon as access is granted
    // without reopening the sheet; with no permission it exits at once and the lists stay empty.
    LaunchedEffect(hasPermission) {
        if (!hasPermission) return@LaunchedEffect
        val items = withContext(Dispatchers.IO) { loadMediaItems(context) }
        allMediaItems.clear(); allMediaItems.addAll(items)
        // A LinkedHashMap keeps buckets in first-seen order, and sortedByDescending is stable, so
        // albums with equal counts keep that order. Example: buckets A, B, A, (none) give A=2,
        // B=1, "null"=1, sorted A, B, "null". Items with no bucket name are grouped under the
        // literal key "null".
        val albumMap = LinkedHashMap<String, MutableList<MediaItem>>()
        for (item in items) {
            albumMap.getOrPut(item.bucketName ?: "null") { mutableListOf() }.add(item)
        }
        // The cover is the first item of each bucket in load order; each bucket list has at least
        // one item because it is created only when an item is added.
        val albumList = albumMap.map { (name, cntItems) ->
            Album(name = name, count = cntItems.size, coverUri = cntItems.firstOrNull()?.uri)
        }.sortedByDescending { it.count }
        albums.clear(); albums.addAll(albumList)
    }

    // The list order is the order of taps; it drives both the number badges and the order passed
    // to onSend, and it is kept separate from the filter, so picks survive switching albums.
    val selected = remember { mutableStateListOf<MediaItem>() }

    // Recomputed only when the chosen album or the total item count changes. The filter uses the
    // same "null" fallback as the grouping, so choosing the "null" album matches items with no
    // bucket name.
    val filteredMedia = remember(selectedAlbum.value, allMediaItems.size) {
        if (selectedAlbum.value == null) allMediaItems.toList()
        else allMediaItems.filter { (it.bucketName ?: "null") == selectedAlbum.value }
    }

    // A chosen album shows its own key as the title, including the literal "null" group; only the
    // unfiltered view uses the "all media" string.
    val albumTitle = selectedAlbum.value ?: stringResource(R.string.picker_all_media)

    // A dismiss request first closes the album overlay if it is open; only a second request
    // reaches onDismiss.
    ModalBottomSheet(
        onDismissRequest = {
            if (showAlbumPicker.value) showAlbumPicker.value = false
            else onDismiss()
        },
        sheetState = sheetState,
        containerColor = colorScheme.surface,
        dragHandle = if (isExpanded.value) null else {
            {
                // Drawn only while the sheet is not fully expanded; when expanded the handle is
                // removed and the back arrow in the top bar takes its place.
                Box(
                    modifier = Modifier
                        .padding(vertical = 10.dp)
                        .size(width = 32.dp, height = 4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(colorScheme.onSurfaceVariant.copy(alpha = 0.4f))
                )
            }
        },
    ) {
        // The outer Box lets the album overlay draw on top of the column without taking layout
        // space or moving the grid.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
        ) {
            // ── Top bar: back (expanded only) | album name (clickable) + arrow | selected count ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (isExpanded.value) {
                    // The back control exists only in the expanded state and closes the whole
                    // sheet through onDismiss; it does not collapse to half height.
                    Box(Modifier.hapticClickable(onClick = onDismiss)) {
                        Icon(
                            imageVector = PhantomIcons.arrowLeft,
                            contentDescription = stringResource(R.string.cd_back),
                            modifier = Modifier.size(24.dp),
                            tint = colorScheme.onSurface,
                        )
                        PlaceholderWord(stringResource(R.string.cd_back), colorScheme.onSurface)
                    }
                    Spacer(Modifier.width(Spacing.gap12))
                }

                // Tapping the title toggles the album overlay; the chevron below reflects the same
                // flag, pointing up while the overlay is open.
                Row(
                    modifier = Modifier
                        .hapticClickable(onClick = { showAlbumPicker.value = !showAlbumPicker.value })
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = albumTitle,
                        color = colorScheme.onSurface,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        style = PhantomTypography.bodyText.copy(fontWeight = FontWeight.SemiBold),
                    )
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        imageVector = if (showAlbumPicker.value) PhantomIcons.chevronUp else PhantomIcons.chevronDown,
                        contentDescription = null,
                        modifier = Modifier.size(Spacing.iconSmall),
                        tint = colorScheme.onSurfaceVariant,
                    )
                }

                // The weighted spacer takes the leftover width, pushing the selected-count label
                // to the right edge.
                Spacer(Modifier.weight(1f))

                if (selected.isNotEmpty()) {
                    Text(
                        text = pluralStringResource(R.plurals.picker_selected, selected.size, selected.size),
                        color = colorScheme.onSurfaceVariant,
                        style = PhantomTypography.uiLabel,
                    )
                }
            }

            // ── Media grid ──
            if (!hasPermission) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(48.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.picker_permission_needed),
                        color = colorScheme.onSurfaceVariant,
                        style = PhantomTypography.subtitle,
                    )
                }
            } else {
                // Fixed three columns; the camera tile fills the first cell, so media starts in
                // the second cell of the first row.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(2.dp),
                ) {
                    item {
                        CameraTile(
                            colorScheme = colorScheme,
                            onDismiss = onDismiss,
                            onCamera = onCamera,
                        )
                    }

                    // Keying by id keeps each tile's identity stable when the filter changes or
                    // items shift, so image loads and state follow the item rather than its
                    // position.
                    items(filteredMedia, key = { it.id }) { item ->
                        val isSelected = item in selected
                        // The badge number is the 1-based position in the selection. Example: pick
                        // X then Y, and Y shows 2; remove X and Y becomes 1. For an unselected
                        // item indexOf gives -1, so this is 0, but it is shown only when the item
                        // is selected.
                        val selPos = selected.indexOf(item) + 1
                        Box(
                            modifier = Modifier
                                .aspectRatio(1f)
                                .padding(1.dp)
                                .clip(Shapes.small)
                                .clickable {
                                    // isSelected is read at composition; after the list changes,
                                    // the tile recomposes with the new value, so the next tap
                                    // reverses the last one.
                                    if (isSelected) {
                                        selected.remove(item)
                                    } else {
                                        selected.add(item)
                                    }
                                },
                        ) {
                            // Crop fills the square cell set by aspectRatio(1f), trimming the
                            // image instead of letterboxing it.
                            AsyncImage(
                                model = coil.request.ImageRequest.Builder(LocalContext.current)
                                    .data(item.uri)
                                    .crossfade(200)
                                    .build(),
                                contentDescription = item.name,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )

                            // Only video items get the play badge; the shown text comes from
                            // formatDuration applied to the item's durationMs.
                            if (item.mediaType == MediaType.VIDEO) {
                                Row(
                                    modifier = Modifier
                                        .align(Alignment.BottomStart)
                                        .padding(4.dp)
                                        .background(
                                            Color.Black.copy(alpha = 0.55f),
                                            Shapes.verySmall,
                                        )
                                        .padding(horizontal = Spacing.inputInnerPadding, vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(
                                        imageVector = PhantomIcons.play,
                                        contentDescription = stringResource(R.string.cd_play),
                                        modifier = Modifier.size(10.dp),
                                        tint = Color.White,
                                    )
                                    Spacer(Modifier.width(2.dp))
                                    Text(
                                        text = item.mediaType.formatDuration(item.durationMs),
                                        color = Color.White,
                                        style = PhantomTypography.monoLabel,
                                    )
                                }
                            }

                            // The selected look has two layers: a light primary tint over the
                            // whole tile and a circle at the top-right holding the selection
                            // number.
                            if (isSelected) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)),
                                )
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(6.dp)
                                        .size(Spacing.selectionCheckOverlay)
                                        .clip(CircleShape)
                                        .background(MaterialTheme.colorScheme.primary),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        text = selPos.toString(),
                                        color = MaterialTheme.colorScheme.onPrimary,
                                        style = PhantomTypography.monoLabel.copy(fontWeight = FontWeight.Bold),
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // ── Send button ──
            if (selected.isNotEmpty()) {
                // The send bar appears only when something is selected, so onSend is never reached
                // with an empty list from this button.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The selection is copied before it is cleared, because clearing the
                    // observable list would otherwise empty what is sent. The sheet is dismissed
                    // before onSend runs, so the receiver gets control with the picker already
                    // closing.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(Shapes.medium)
                            .background(phantom.green)
                            .hapticClickable(onClick = {
                                val toSend = selected.toList()
                                selected.clear()
                                onDismiss()
                                onSend(toSend)
                            })
                            .padding(vertical = 14.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = PhantomIcons.send,
                            contentDescription = stringResource(R.string.cd_send),
                            modifier = Modifier.size(Spacing.circleButtonIconSmall),
                            tint = Color.White,
                        )
                        // The two leading spaces separate the label from the send icon, and the
                        // count in parentheses repeats the number of selected items.
                        @Suppress("ComposeLocalizationReviewerText")
                        Text(
                            text = "  " + stringResource(R.string.picker_send) + " (${selected.size})",
                            color = Color.White,
                            style = PhantomTypography.bodyText.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }
        }

            // ── Album picker overlay (absolute, doesn't push grid) ──
            androidx.compose.animation.AnimatedVisibility(
                visible = showAlbumPicker.value,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // The overlay gets the mutable state holders themselves rather than their values,
                // so it can change the chosen album and the overlay flag directly.
                AlbumPicker(
                    colorScheme = colorScheme,
                    albums = albums,
                    allMediaItems = allMediaItems,
                    selectedAlbum = selectedAlbum,
                    showAlbumPicker = showAlbumPicker,
                )
            }
        } // end Box
    }
}

/**
 * Draws one tappable album entry: a 56dp square cover on the left and a column with the name and
 * item count that takes the remaining width.
 */
@Composable
internal fun AlbumRow(
    name: String,
    count: Int,
    coverUri: Uri?,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .hapticClickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box keeps its size and background even without a cover, so rows stay aligned whether
        // an image or the fallback icon is shown.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(Shapes.small)
                .background(colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            // A null coverUri shows the generic image icon instead of attempting a load.
            if (coverUri != null) {
                val ctx = LocalContext.current
                AsyncImage(
                    model = coil.request.ImageRequest.Builder(ctx)
                        .data(coverUri)
                        .crossfade(200)
                        .build(),
                    contentDescription = name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(
                    imageVector = PhantomIcons.image,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.iconLarge),
                    tint = colorScheme.onSurfaceVariant,
                )
            }
        }
        Spacer(Modifier.width(Spacing.gap16))
        // The weight lets the name column take the leftover width, so long names end in an
        // ellipsis instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            // The selected album's name turns primary-coloured and bold; the other rows use normal
            // weight with onSurface colour.
            Text(
                text = name,
                color = if (isSelected) colorScheme.primary else colorScheme.onSurface,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                style = PhantomTypography.bodyText.copy(
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                ),
            )
            // The count is shown as a bare number in a monospace style, without a unit or plural
            // text.
            Text(
                text = count.toString(),
                color = colorScheme.onSurfaceVariant,
                style = PhantomTypography.mono.copy(fontSize = 13.sp),
            )
        }
    }
}
