package org.evvato.sync.ui.components.richtext

import com.mohamedrejeb.richeditor.model.RichTextState
import kotlin.text.Regex

/**
 * Хотя бы один тег вида `<буква…>`, `</…>` или `<!…>` — признак HTML-разметки, а не простого текста.
 */
private val HTML_TAG = Regex("<[a-zA-Z/!][^>]*>")

/**
 * Превращает HTML в чистый текст для превью. Текст без признаков HTML (и без [isRich]) возвращается как есть;
 * при ошибке разбора возвращается исходная строка.
 */
fun stripHtmlForPreview(text: String, isRich: Boolean = false): String {
    // Blank text is returned before parsing, even with isRich.
    if (text.isBlank()) return text

    // При isRich разбираем всегда, иначе только если в тексте есть HTML-тег.
    val looksHtml = isRich || HTML_TAG.containsMatchIn(text)
    if (!looksHtml) return text

    return try {
        RichTextState().apply { setHtml(text) }.annotatedString.text.trim()
    } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
        text
    }
}
