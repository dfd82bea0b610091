package org.evvato.sync.ui.screens.settings.components

import androidx.compose.ui.graphics.vector.ImageVector

// ── Itens auxiliares não-composable ──────────────────────────────────────────

internal data class ThemeModeItem(val key: String, val labelRes: Int, val icon: ImageVector)
