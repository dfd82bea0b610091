package org.evvato.sync.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Extended colours that Material 3's [androidx.compose.material3.ColorScheme]
 * doesn't model: status colours, message bubble gradients and borders. Provided via
 * [LocalPhantomColors]; access through [PhantomTheme.colors].
 *
 * Bubble colours come as vertical gradient pairs (`*Top` → `*Bottom`); status colours
 * come as `X` + `XDim`.
 */
data class PhantomColors(
    // ── Status colours ─────────────────────────────────────────────────────
    val red: Color,
    val redDim: Color,
    val green: Color,
    val greenDim: Color,
    val orange: Color,
    val orangeDim: Color,

    // ── Brand ──────────────────────────────────────────────────────────────
    val accentBlue: Color,

    // ── Burn-after-reading ─────────────────────────────────────────────────
    val burnBadge: Color,

    // ── Message bubbles (vertical gradients) ──────────────────────────────
    val bubbleMineTop: Color,
    val bubbleMineBottom: Color,
    val bubbleTheirsTop: Color,
    val bubbleTheirsBottom: Color,

    // ── Modal / surface borders ────────────────────────────────────────────
    val modalBorder: Color,
)
