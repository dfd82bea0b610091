package org.evvato.sync.ui.components.richtext

/**
 * Какие стили форматирования сейчас активны на панели.
 */
data class RichToolbarFlags(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strikethrough: Boolean = false,
    val unorderedList: Boolean = false,
    val orderedList: Boolean = false,
)
