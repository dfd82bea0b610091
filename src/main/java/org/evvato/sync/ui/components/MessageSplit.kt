package org.evvato.sync.ui.components

/** Text-message soft cap. */
const val MESSAGE_SOFT_LIMIT = 2000
/** Hard cap = 4× soft. */
const val MESSAGE_HARD_LIMIT = MESSAGE_SOFT_LIMIT * 4
/** Media caption limit, same as the text-message soft cap. */
const val CAPTION_LIMIT = MESSAGE_SOFT_LIMIT

/**
 * Splits [text] into chunks no longer than [limit], preferring to break at the
 * last sentence boundary ('. ', '! ', '? ', '\n') within the window, then at
 * the last space, then at the hard char boundary. Boundaries in the first half
 * of the window are ignored.
 */
fun splitMessage(text: String, limit: Int = MESSAGE_SOFT_LIMIT): List<String> {
    if (text.length <= limit) return listOf(text)
    val out = mutableListOf<String>()
    var remaining = text
    while (remaining.length > limit) {
        val window = remaining.substring(0, limit)
        // Takes the furthest-right sentence break in the window, counting the separator itself;
        // breaks before limit / 2 are ignored so no chunk is too short.
        val cut = listOf(". ", "! ", "? ", "\n")
            .mapNotNull { sep -> window.lastIndexOf(sep).takeIf { it >= limit / 2 }?.plus(sep.length) }
            .maxOrNull()
            ?: window.lastIndexOf(' ').takeIf { it >= limit / 2 }?.plus(1)
            ?: limit
        out.add(remaining.substring(0, cut).trimEnd())
        // Leading whitespace is dropped so the next chunk doesn't start with a space.
        remaining = remaining.substring(cut).trimStart()
    }
    // The loop can leave an empty remainder when the text ends in whitespace; it is not added.
    if (remaining.isNotEmpty()) out.add(remaining)
    return out
}
