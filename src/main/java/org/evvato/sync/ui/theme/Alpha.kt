package org.evvato.sync.ui.theme

/**
 * Opacity presets for Phantom.
 */
object Alpha {
    /** 0.08 — faintest tint. */
    const val Subtle = 0.08f

    /** 0.20 */
    const val Faint = 0.2f

    /** 0.30 */
    const val Tertiary = 0.3f

    /** 0.40 — disabled states. */
    const val Disabled = 0.4f

    /** 0.60 */
    const val Secondary = 0.6f

    /** 0.70 */
    const val Surface = 0.7f
}
