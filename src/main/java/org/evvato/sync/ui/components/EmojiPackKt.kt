@file:JvmName("EmojiPackKt")

package org.evvato.sync.ui.components

/**
 * Codepoint key ↔ emoji string conversion.
 * Key format: lowercase hex codepoints joined by '-' (e.g. "1f600", "2764-fe0f", "1f600-1f3fb").
 */
public fun codepointKeyToEmoji(key: String): String =
    key.split('-').joinToString("") { hex ->
        String(Character.toChars(Integer.parseInt(hex, 16)))
    }

/**
 * Reads whole code points, so surrogate pairs give one key part, for example "😀" becomes "1f600".
 * An empty string gives an empty key.
 */
public fun emojiToCodepointKey(emoji: String): String {
    if (emoji.isEmpty()) return ""
    val sb = StringBuilder()
    var i = 0
    while (i < emoji.length) {
        val cp = emoji.codePointAt(i)
        if (sb.isNotEmpty()) sb.append('-')
        // Integer.toString gives lowercase hex without leading zeros, which is the form the pack
        // keys use.
        sb.append(Integer.toString(cp, 16))
        i += Character.charCount(cp)
    }
    return sb.toString()
}
