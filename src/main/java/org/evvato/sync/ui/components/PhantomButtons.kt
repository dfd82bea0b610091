/*
 * Draws the app's round icon buttons for screen headers and item rows. Each public button is a
 * thin wrapper that chooses an icon, colors and a description, then hands off to CircleIconButton.
 * CircleIconButton draws a fixed-size circle with a fill, a 2dp border and a centered icon, and
 * forwards taps to the caller's onClick. It then calls PlaceholderWord, which prints the
 * description as a tiny word at the bottom of the circle whenever one is given.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.evvato.sync.R
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/**
 * Circle icon button used in headers and item rows.
 * Design: circle with a 2dp border, translucent surface background, tinted centered icon
 */
@Composable
private fun CircleIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    borderColor: Color = MaterialTheme.colorScheme.outlineVariant,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.7f),
    size: Dp = Spacing.circleButtonLarge,
    iconSize: Dp = Spacing.circleButtonIconLarge,
    contentDescription: String? = null,
) {
    // The background is applied before the border, so the border is painted over the fill. Both
    // use CircleShape, so they follow the same circular outline inside the fixed size.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(backgroundColor, CircleShape)
            .border(2.dp, borderColor, CircleShape)
            .hapticClickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // The Box's center alignment places the icon. PlaceholderWord overrides alignment for
        // itself through BoxScope.align, so the icon and the word share one Box without a Column.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = tint
        )
        // The icon's tint is reused, so the word follows the active or deleted coloring. A null
        // description gives an icon with no word and no accessibility label.
        PlaceholderWord(contentDescription, tint)
    }
}

/** The icon art is placeholder shapes, so an icon-only button also shows its description as a word. */
@Composable
internal fun BoxScope.PlaceholderWord(word: String?, color: Color) {
    // Returning early means a null word composes nothing at all, rather than an empty Text taking
    // up space.
    if (word == null) return
    // Text is kept to one line at 7sp and lifted 2dp off the bottom edge. Any part that runs past
    // the circle is cut off by the parent's circular clip, not wrapped.
    Text(
        word, Modifier.align(Alignment.BottomCenter).padding(bottom = 2.dp), color = color,
        style = PhantomTypography.monoMicro.copy(fontSize = 7.sp), maxLines = 1, softWrap = false,
    )
}

/** Header: search toggle */
@Composable
fun SearchButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    contentDescription: String? = null,
) {
    // The active flag switches the tint and the border to primary together. Inactive uses the same
    // colors as CircleIconButton's defaults.
    CircleIconButton(
        icon = PhantomIcons.search,
        tint = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        borderColor = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
        onClick = onClick,
        modifier = modifier,
        contentDescription = contentDescription,
    )
}

/** Header: close */
@Composable
fun CloseButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Only the tint is overridden, to onSurface. The description comes from a string resource, so
    // this button always shows its word.
    CircleIconButton(
        icon = PhantomIcons.x,
        tint = MaterialTheme.colorScheme.onSurface,
        onClick = onClick,
        modifier = modifier,
        contentDescription = stringResource(R.string.cd_close)
    )
}

/** Header: select all */
@Composable
fun SelectAllButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    contentDescription: String? = null,
) {
    // When active, the tint is full red and the border is the same red at 40% alpha, matching
    // DeleteButton's permanent styling.
    CircleIconButton(
        icon = PhantomIcons.checkSquare,
        tint = if (active) PhantomTheme.colors.red else MaterialTheme.colorScheme.onSurfaceVariant,
        borderColor = if (active) PhantomTheme.colors.red.copy(alpha = 0.4f) else MaterialTheme.colorScheme.outlineVariant,
        onClick = onClick,
        modifier = modifier,
        contentDescription = contentDescription,
    )
}

/** Header: delete */
@Composable
fun DeleteButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Red is used regardless of state. There is no active flag here, unlike SearchButton and
    // SelectAllButton.
    CircleIconButton(
        icon = PhantomIcons.trash2,
        tint = PhantomTheme.colors.red,
        borderColor = PhantomTheme.colors.red.copy(alpha = 0.4f),
        onClick = onClick,
        modifier = modifier,
        contentDescription = stringResource(R.string.ctx_delete)
    )
}

/** Header: add contact */
@Composable
fun AddContactButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Every color and size falls back to CircleIconButton's defaults; only the icon and
    // description are set.
    CircleIconButton(
        icon = PhantomIcons.userPlus,
        onClick = onClick,
        modifier = modifier,
        contentDescription = stringResource(R.string.cd_add_contact)
    )
}

/** Header: create new group */
@Composable
fun AddGroupButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // No contentDescription is passed, so this button has no accessibility label and shows no
    // placeholder word.
    CircleIconButton(
        icon = PhantomIcons.plus,
        onClick = onClick,
        modifier = modifier
    )
}

/** Item row: call back. isVideo toggles icon between Phone and Video. */
@Composable
fun CallButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    deleted: Boolean = false,
    isVideo: Boolean = false,
) {
    // The transparent background lets the row behind show through, unlike the translucent fill
    // that the header buttons use.
    CircleIconButton(
        icon = if (isVideo) PhantomIcons.video else PhantomIcons.phone,
        tint = when {
            // For a deleted item, the tint uses red at 0.4 alpha and the border is fainter at 0.3.
            deleted -> PhantomTheme.colors.red.copy(alpha = 0.4f)
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        },
        borderColor = if (deleted) PhantomTheme.colors.red.copy(alpha = 0.3f)
            else MaterialTheme.colorScheme.outlineVariant,
        backgroundColor = Color.Transparent,
        onClick = onClick,
        modifier = modifier,
        contentDescription = stringResource(R.string.call_callback)
    )
}
