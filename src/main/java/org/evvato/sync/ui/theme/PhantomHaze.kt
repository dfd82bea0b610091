/*
 * Holds the blur-and-tint recipes for the app's translucent surfaces, plus composition locals that
 * pass a shared HazeState and a bottom content padding down the tree. The bar and tint styles are
 * built by hand from a tint colour, a blur radius and zero noise. The button, surface and bubble
 * styles all return the same ultra-thin Cupertino material. Because those are @Composable, they
 * can only be resolved during composition. phantomBarHaze chooses between a real blur and a plain
 * translucent fill based on the device API level.
 */
package org.evvato.sync.ui.theme

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.materials.CupertinoMaterials

/**
 * [HazeStyle] presets for the app's translucent surfaces.
 *
 * Customisation lives here, not at call sites: change a recipe once and it updates
 * everywhere that material is used.
 */
object PhantomHaze {

    // ── Chrome: top / bottom bars ─────────────────────────────────────────────

    /**
     * The shared haze used behind bars: the theme background at a translucent alpha
     * as tint, over a 20dp blur.
     */
    fun barStyle(colorScheme: ColorScheme): HazeStyle =
        HazeStyle(
            tints = listOf(HazeTint(colorScheme.background.copy(alpha = 0.81f))),
            blurRadius = 20.dp,
            noiseFactor = 0f,   // no grainy noise blended over the panel
        )

    // ── Buttons ───────────────────────────────────────────────────────────────

    /** Glass material for buttons. */
    @Composable
    fun buttonStyle(colorScheme: ColorScheme): HazeStyle =
        CupertinoMaterials.ultraThin()

    // ── Ambient surfaces ──────────────────────────────────────────────────────

    /** Glass material for surfaces. */
    @Composable
    fun surfaceStyle(colorScheme: ColorScheme): HazeStyle =
        CupertinoMaterials.ultraThin()

    // ── Message bubbles: mine / theirs ────────────────────────────────────────

    /** Glass material for the user's own message bubbles. */
    @Composable
    fun bubbleMineStyle(colors: PhantomColors): HazeStyle =
        CupertinoMaterials.ultraThin()

    /** Glass material for other participants' message bubbles. */
    @Composable
    fun bubbleTheirsStyle(colors: PhantomColors): HazeStyle =
        CupertinoMaterials.ultraThin()

    // ── Tinted glass ──────────────────────────────────────────────────────────

    /** A blurred material with a single flat [tint]. */
    fun tintStyle(tint: Color, blurRadius: Dp = 16.dp): HazeStyle =
        HazeStyle(
            tints = listOf(HazeTint(tint)),
            blurRadius = blurRadius,
            noiseFactor = 0f,
        )
}

// ── Shared host CompositionLocal ──────────────────────────────────────────────

/**
 * The [HazeState] for the current content; null when none is provided.
 */
val LocalHazeState = compositionLocalOf<HazeState?> { null }

/**
 * Bottom padding for scrolling content; defaults to zero.
 */
val LocalBottomContentPadding = compositionLocalOf { 0.dp }

/**
 * Applies the shared bar material to a chrome container. On API ≥ 31 the container
 * draws the content behind it blurred with [PhantomHaze.barStyle]; otherwise it falls
 * back to a translucent background.
 */
fun Modifier.phantomBarHaze(
    state: HazeState,
    colorScheme: ColorScheme,
): Modifier =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // On API 31 and above, barStyle is rebuilt from colorScheme on every call, so switching
        // between light and dark themes changes the tint. The tint is the background at 0.81 alpha
        // over a 20dp blur. Only content recorded against this same HazeState shows through
        // blurred, so the state passed in must match the one given to the scrolling content.
        hazeEffect(state = state, style = PhantomHaze.barStyle(colorScheme))
    } else {
        // Below API 31 nothing is blurred. The bar is instead filled with the background at 0.92
        // alpha, more opaque than the 0.81 tint, so less of the content scrolling beneath shows
        // through sharply.
        background(colorScheme.background.copy(alpha = 0.92f))
    }
