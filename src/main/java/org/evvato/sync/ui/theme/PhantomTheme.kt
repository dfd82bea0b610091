/*
 * Gives composables access to the active PhantomColors set, which is read from LocalPhantomColors
 * and used alongside MaterialTheme.colorScheme.
 */
package org.evvato.sync.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

/**
 * Static helper that exposes the current [PhantomColors] set.
 *
 * Usage from any Composable:
 *   PhantomTheme.colors.red
 *
 * Material 3 colours are still accessed via `MaterialTheme.colorScheme`. This object only
 * exposes tokens that don't have an M3 equivalent.
 */
object PhantomTheme {
    val colors: PhantomColors
        @Composable
        get() = LocalPhantomColors.current
}

/**
 * Resolves a ThemeMode into a dark or light choice, picks a Material color scheme, and wraps
 * content in MaterialTheme plus a LocalPhantomColors provider, so composables inside can read
 * either palette for the same mode.
 */
@Composable
fun PhantomTheme(
    themeMode: ThemeMode = ThemeMode.DARK,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    val darkTheme = when (themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    // Wallpaper-based dynamic colors exist only from Android 12 (API S); on older devices, or when
    // dynamicColor is false, the fixed phantom schemes apply.
    val scheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val context = LocalContext.current
        if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else if (darkTheme) PhantomDarkScheme else PhantomLightScheme

    val phantomColors = if (darkTheme) DarkPhantomColors else LightPhantomColors

    CompositionLocalProvider(LocalPhantomColors provides phantomColors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
