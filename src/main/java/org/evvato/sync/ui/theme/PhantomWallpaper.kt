package org.evvato.sync.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import org.evvato.sync.designsystem.R

/**
 * Renders a full-bleed wallpaper background.
 *
 * Place this as the outermost wrapper; foreground content goes in [content].
 * The wallpaper asset is chosen automatically based on the luminance of the active
 * color scheme's surface color.
 */
@Composable
fun PhantomWallpaper(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Surface luminance decides the theme side, not the system setting: a black surface (0.0)
    // picks the dark asset and a white one (1.0) the light asset; 0.5 is the cut-off.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val res = if (isDark) R.drawable.wallpaper_dark else R.drawable.wallpaper_light
    // Opaque base under the partly transparent image, so what shows through is black or white, not
    // whatever sits behind this Box.
    val base = if (isDark) Color.Black else Color.White
    val wallpaperAlpha = if (isDark) 0.30f else 0.40f

    Box(
        modifier
            .fillMaxSize()
            .background(base),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(res),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = wallpaperAlpha,
        )
        // Content is drawn after the Image, so it always stacks on top of the wallpaper.
        content()
    }
}
