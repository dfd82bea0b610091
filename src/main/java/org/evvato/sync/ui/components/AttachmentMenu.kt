/*
 * Shows a column of four round attachment buttons that appear one by one from the bottom while
 * visible is true and leave one by one from the top once it turns false. AttachmentMenu turns
 * visible into per-button flags through a coroutine keyed on visible, and each StaggeredFab
 * animates on its own flag. A second coroutine calls onDismiss if the menu stays open. Tapping a
 * button runs its action and then onDismiss.
 */
package org.evvato.sync.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Staggered FAB menu for attachment actions.
 * Shows location, file, gallery, camera buttons that fade+slide in one by one.
 * Auto-dismisses after 3s timeout.
 *
 * Cascade order: location (top) → file → gallery → camera (bottom)
 * Each item delays 60ms after the item below it.
 * Dismiss reverses: location first → file → gallery → camera.
 */
@Composable
fun AttachmentMenu(
    visible: Boolean,
    onDismiss: () -> Unit,
    onCamera: () -> Unit = {},
    onGallery: () -> Unit = {},
    onFile: () -> Unit = {},
    onLocation: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    HideImeWhenVisible(visible)
    // Staggered visibility state — reverse order for dismiss
    var camera by remember { mutableStateOf(false) }
    var gallery by remember { mutableStateOf(false) }
    var file by remember { mutableStateOf(false) }
    var location by remember { mutableStateOf(false) }
    // shown turns true before any button flag and false only after the whole exit sequence, so the
    // column stays composed across the gaps between flag changes.
    var shown by remember { mutableStateOf(false) }

    // Keyed on visible, so toggling it mid-sequence cancels the running coroutine and starts the
    // other branch from whatever flags are already set. Opening sets camera at 0 ms, gallery at
    // 60, file at 120 and location at 180; closing clears location at 0, file at 120, gallery at
    // 240 and camera at 360.
    LaunchedEffect(visible) {
        if (visible) {
            shown = true
            camera = true; delay(60)
            gallery = true; delay(60)
            file = true; delay(60)
            location = true
        } else {
            location = false; delay(120)
            file = false; delay(120)
            gallery = false; delay(120)
            // The final 300 ms matches the 300 ms fade-out in StaggeredFab, so shown clears at 660
            // ms, just as camera finishes fading.
            camera = false; delay(300)
            shown = false
        }
    }

    // Auto-dismiss after 3 seconds
    LaunchedEffect(visible) {
        // If visible turns false before 3000 ms this coroutine is cancelled, so a menu closed by
        // hand gets no extra onDismiss call. The menu only hides once the caller passes visible =
        // false.
        if (visible) {
            delay(3000)
            onDismiss()
        }
    }

    // The column stays composed while any item is still shown, so dismiss animations can finish
    // after visible turns false; it leaves composition only once camera, the last item, has faded out.
    if (camera || gallery || file || location || visible || shown) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Cascade: location → file → gallery → camera
            StaggeredFab(visible = location, icon = PhantomIcons.mapPin, description = stringResource(R.string.attach_location), iconTint = PhantomTheme.colors.red, onClick = { onLocation(); onDismiss() })
            // Each button calls its own action before onDismiss.
            StaggeredFab(visible = file, icon = PhantomIcons.fileText, description = stringResource(R.string.attach_file), onClick = { onFile(); onDismiss() })
            StaggeredFab(visible = gallery, icon = PhantomIcons.image, description = stringResource(R.string.attach_gallery), onClick = { onGallery(); onDismiss() })
            StaggeredFab(visible = camera, icon = PhantomIcons.camera, description = stringResource(R.string.attach_camera), onClick = { onCamera(); onDismiss() })
        }
    }
}

/**
 * Draws one circular button that fades in over 120 ms while sliding up by its full height over 180
 * ms, and on exit only fades out over 300 ms. The shadow is applied before the clip so the circle
 * clip does not cut it off, and the clip comes before the background so the fill is round.
 */
@Composable
private fun StaggeredFab(
    visible: Boolean,
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    iconTint: Color? = null,
) {
    val cs = MaterialTheme.colorScheme
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(120)) + slideInVertically(animationSpec = tween(180)) { it },
        exit = fadeOut(animationSpec = tween(300)),
    ) {
        Box(
            modifier = Modifier
                .size(Spacing.circleButtonLarge)
                .shadow(6.dp, CircleShape, ambientColor = cs.scrim, spotColor = cs.scrim)
                .clip(CircleShape)
                .background(cs.surfaceContainerHigh)
                .border(2.dp, cs.outlineVariant, CircleShape)
                .hapticClickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // Without iconTint the icon uses the theme's primary colour; in this menu only the
            // location button passes a tint.
            Icon(imageVector = icon, contentDescription = description, modifier = Modifier.size(Spacing.iconMedium), tint = iconTint ?: cs.primary)
            PlaceholderWord(description, iconTint ?: cs.primary)
        }
    }
}
