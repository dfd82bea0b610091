package org.evvato.sync

import android.app.Activity
import android.content.res.Configuration
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.navigation.compose.rememberNavController
import dev.chrisbanes.haze.rememberHazeState
import org.evvato.sync.ui.theme.LocalHazeState
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomWallpaper
import org.evvato.sync.ui.theme.ThemeMode

/**
 * The app's root UI: theme, wallpaper and [MainActivityContent] (navigation graph, call bubble and
 * overlay). The navigation controller is handed to [activity] for its incoming-call and re-lock
 * navigation while this is composed.
 */
@Composable
fun AppNavigation(themeMode: ThemeMode, activity: MainActivity) {
    val nav = rememberNavController()
    DisposableEffect(nav, activity) {
        activity.navController = nav
        onDispose { if (activity.navController === nav) activity.navController = null }
    }
    val startDestination = activity.resolveStartDestination()
    val hazeState = rememberHazeState()
    PhantomTheme(themeMode = themeMode) {
        CompositionLocalProvider(LocalHazeState provides hazeState) {
            PhantomWallpaper(modifier = Modifier.fillMaxSize()) {
                MainActivityContent(hazeState, activity, startDestination, nav).run { PhantomWallpaper() }
            }
        }
    }
}

/**
 * Status-bar icons for the theme: light icons over a dark theme, dark icons over a light one.
 * SYSTEM follows the night mode of the activity's configuration.
 */
fun applyThemeMode(themeMode: ThemeMode, activity: Activity) {
    val dark = when (themeMode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }
    WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        .isAppearanceLightStatusBars = !dark
}
