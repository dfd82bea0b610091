package org.evvato.sync.ui.screens.settings.components

// ── Item de idioma ────────────────────────────────────────────────────────────

private data class LangItem(
    val code: String,
    val nativeLabel: String
)
