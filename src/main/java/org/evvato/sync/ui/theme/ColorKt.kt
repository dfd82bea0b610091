/*
 * Defines Material 3 dark and light color schemes, two matching sets of extra app colors, and a
 * composition local that exposes the extra set. Code that reads LocalPhantomColors gets whatever
 * set an enclosing provider supplies, or the dark set when there is no provider. Nothing here ties
 * a scheme to its matching extra set, so each has to be chosen separately. withHexAlpha turns a
 * 0–255 value into Compose's 0–1 float alpha and clamps it first. For example, 128 gives about
 * 0.502, 300 becomes 255 and gives 1.0, and -5 gives 0.
 */
@file:JvmName("ColorKt")

package org.evvato.sync.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Background and surface share one color here. The surfaceContainer tiers get lighter from Lowest
 * (0C0D0D) to Highest (272828). Roles not named here take the library's dark defaults.
 */
val PhantomDarkScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFFB8CAC8),
    onPrimary = Color(0xFF233332),
    primaryContainer = Color(0xFF536462),
    onPrimaryContainer = Color(0xFFCEE0DD),
    inversePrimary = Color(0xFF516260),
    secondary = Color(0xFFC5C7C6),
    onSecondary = Color(0xFF2E3130),
    secondaryContainer = Color(0xFF8E9190),
    onSecondaryContainer = Color(0xFF121515),
    tertiary = Color(0xFFC9C4D5),
    onTertiary = Color(0xFF312F3C),
    tertiaryContainer = Color(0xFF625F6E),
    onTertiaryContainer = Color(0xFFDFDAEC),
    background = Color(0xFF161717),
    onBackground = Color(0xFFE4E2E1),
    surface = Color(0xFF161717),
    onSurface = Color(0xFFE4E2E1),
    surfaceVariant = Color(0xFF2E3030),
    onSurfaceVariant = Color(0xFFC2C8C6),
    inverseSurface = Color(0xFFE4E2E1),
    inverseOnSurface = Color(0xFF303030),
    error = Color(0xFFEF4444),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFBB2220),
    onErrorContainer = Color(0xFFFFD2CC),
    outline = Color(0xFF8C9291),
    outlineVariant = Color(0xFF424847),
    scrim = Color(0xFF000000),
    surfaceBright = Color(0xFF313333),
    surfaceContainer = Color(0xFF1C1D1D),
    surfaceContainerHigh = Color(0xFF202121),
    surfaceContainerHighest = Color(0xFF272828),
    surfaceContainerLow = Color(0xFF1A1B1B),
    surfaceContainerLowest = Color(0xFF0C0D0D),
    surfaceDim = Color(0xFF0F1010),
)

/**
 * In this scheme the container tiers run the other way, from white at Lowest to E0E0E0 at Highest.
 * The primary, tertiary and error container roles are the same as in the dark scheme, and
 * inversePrimary equals the dark primary.
 */
val PhantomLightScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFF3C4C4A),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFF536462),
    onPrimaryContainer = Color(0xFFCEE0DD),
    inversePrimary = Color(0xFFB8CAC8),
    secondary = Color(0xFF595D5C),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFF727574),
    onSecondaryContainer = Color(0xFFFBFDFB),
    tertiary = Color(0xFF4A4756),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFF625F6E),
    onTertiaryContainer = Color(0xFFDFDAEC),
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF1B1C1B),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1B1C1B),
    surfaceVariant = Color(0xFFE4E8E7),
    onSurfaceVariant = Color(0xFF424847),
    inverseSurface = Color(0xFF303030),
    inverseOnSurface = Color(0xFFF2F0EF),
    error = Color(0xFFDC2626),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFBB2220),
    onErrorContainer = Color(0xFFFFD2CC),
    outline = Color(0xFF727877),
    outlineVariant = Color(0xFFC2C8C6),
    scrim = Color(0xFF000000),
    surfaceBright = Color(0xFFFFFFFF),
    surfaceContainer = Color(0xFFF0F0F0),
    surfaceContainerHigh = Color(0xFFE8E8E8),
    surfaceContainerHighest = Color(0xFFE0E0E0),
    surfaceContainerLow = Color(0xFFF7F7F7),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceDim = Color(0xFFECECEC),
)

// ═══════════════════════════════════════════════════════════════════════
// COMPOSITION LOCALS
// ═══════════════════════════════════════════════════════════════════════

val DarkPhantomColors: PhantomColors = PhantomColors(
    Color(0xFFEF4444),
    Color(0x12EF4444),
    Color(0xFF27AE60),
    Color(0x2527AE60),
    Color(0xFFF59E0B),
    Color(0x12F59E0B),
    Color(0xFF5BA4F5),
    Color(0x80000000),
    Color(0x3018654A),
    Color(0x300D3D2A),
    Color(0x30184565),
    Color(0x300D2840),
    Color(0xFFB0B5B4),
)

/**
 * Arguments are positional, so this list must keep the same order as the dark set. Paired entries
 * such as 0xFFDC2626 and 0x18DC2626 share RGB. The second of the pair has alpha 24/255, about
 * 0.09, against 0x12 (about 0.07) in the dark set.
 */
val LightPhantomColors: PhantomColors = PhantomColors(
    Color(0xFFDC2626),
    Color(0x18DC2626),
    Color(0xFF27AE60),
    Color(0x2527AE60),
    Color(0xFFD97706),
    Color(0x18D97706),
    Color(0xFF5BA4F5),
    Color(0x4D000000),
    Color(0x3020A060),
    Color(0x30108040),
    Color(0x302080C0),
    Color(0x301060A0),
    Color(0xFF3F4241),
)

/**
 * Because this local is static, providing a new value recomposes everything under the provider,
 * not only the code that reads it. With no provider, the dark set is returned.
 */
val LocalPhantomColors: ProvidableCompositionLocal<PhantomColors> = staticCompositionLocalOf { DarkPhantomColors }

/** Returns this color with its alpha set from a 0–255 value (clamped). */
fun Color.withHexAlpha(hexAlpha: Int): Color = copy(alpha = hexAlpha.coerceIn(0, 255) / 255f)
