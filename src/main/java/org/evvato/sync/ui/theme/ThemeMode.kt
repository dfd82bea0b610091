package org.evvato.sync.ui.theme

/**
 * Theme mode: LIGHT and DARK use a fixed palette; SYSTEM follows the device setting.
 */
enum class ThemeMode { LIGHT, DARK, SYSTEM }
