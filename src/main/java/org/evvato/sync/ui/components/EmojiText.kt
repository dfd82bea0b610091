package org.evvato.sync.ui.components

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import kotlin.text.Regex

private val URL_REGEX =
    Regex("""(?i)\b(?:https?://|www\.)[\w\-._~:/?#\[\]@!$&'()*+,;=%]+""")

/**
 * Regex-only URL match; callers drop trailing prose punctuation afterwards
 * so a sentence full stop after a link stays outside the clickable span.
 */
private val TRAILING_PUNCT: Set<Char> = setOf(
    '.', ',', ';', ':', '!', '?', ')', ']', '}', '"', '\'', '»', '”', '—',
)

/**
 * Strips every trailing punctuation char, e.g. "example.com/a)." becomes "example.com/a".
 */
private fun stripTrailingPunct(url: String): String {
    var end = url.length
    while (end > 0 && url[end - 1] in TRAILING_PUNCT) end--
    return url.substring(0, end)
}

// The in-text matcher accepts keys with or without a trailing VS16.
private val packKeys: Set<String> = EmojiPack.ORDER.toSet()

/**
 * Walks forward from [start] looking for a codepoint sequence whose
 * `-`-joined lowercase-hex form is in [EmojiPack]. Returns the matching
 * key + the count of code units consumed, or null if nothing matches.
 *
 * ZWJ-joined codepoints and variation selectors (VS16) following the first
 * codepoint are consumed greedily into the key.
 */
fun matchPackEmojiAt(text: String, start: Int): Pair<String, Int>? {
    if (start >= text.length) return null
    var consumed = 0
    // Read first codepoint.
    val cp0 = text.codePointAt(start)
    consumed += Character.charCount(cp0)
    val key = StringBuilder(cp0.toString(16))

    // Probe for ZWJ-joined or VS16-suffixed extensions.
    while (start + consumed < text.length) {
        val nextCp = text.codePointAt(start + consumed)
        when (nextCp) {
            0x200D -> { // ZWJ
                val zwjLen = Character.charCount(nextCp)
                // A ZWJ at the very end of the text has nothing to join, so the loop stops and the
                // ZWJ is left unconsumed.
                if (start + consumed + zwjLen >= text.length) break
                val afterZwj = text.codePointAt(start + consumed + zwjLen)
                // The ZWJ and the codepoint after it are consumed together, whatever that
                // codepoint is.
                consumed += Character.charCount(afterZwj) + zwjLen
                key.append('-').append(nextCp.toString(16))
                key.append('-').append(afterZwj.toString(16))
            }
            0xFE0F -> { // VS16 trailing modifier
                consumed += Character.charCount(nextCp)
                key.append('-').append(nextCp.toString(16))
            }
            else -> break
        }
    }

    val candidate = key.toString()
    // The full greedy key is tried first, so a pack entry that includes VS16 wins over the bare
    // form.
    if (candidate in packKeys) return candidate to consumed
    // Try the VS16-stripped form: `1f44d-fe0f` → `1f44d`.
    val stripped = candidate.removeSuffix("-fe0f")
    if (stripped != candidate && stripped in packKeys) {
        // Drops the final VS16 from the count too, so that selector is emitted later as plain
        // text.
        return stripped to (consumed - Character.charCount(0xFE0F))
    }
    return null
}

/**
 * Builds an [AnnotatedString] for a chat message body and returns a
 * `Map<String, InlineTextContent>` for inline TGS rendering, with URLs
 * turned into hyperlinks.
 *
 * The heavy lifting (parsing emoji runs, allocating placeholder ids,
 * regex-matching URLs) happens once per
 * `(text, fontSize, linkColor, iterations, replayOnTap)` tuple; recomposes
 * for unrelated UI state skip it.
 */
@Composable
fun rememberEmojiInlineText(
    text: String,
    fontSize: TextUnit,
    iterations: Int = Int.MAX_VALUE,
    replayOnTap: Boolean = false,
): Pair<AnnotatedString, Map<String, InlineTextContent>> {
    // Read outside remember so a theme change alters the key and rebuilds the link styles.
    val linkColor = MaterialTheme.colorScheme.primary
    return remember(text, fontSize, linkColor, iterations, replayOnTap) {
        val builder = AnnotatedString.Builder()
        val inlineContent = LinkedHashMap<String, InlineTextContent>()
        var emojiIndex = 0

        // Pre-compute URL match ranges so the walk below doesn't re-run the
        // regex at every step. Trailing prose punctuation is stripped BEFORE
        // the range is recorded so it stays outside the link.
        val urlRanges = URL_REGEX.findAll(text).map { match ->
            val raw = stripTrailingPunct(match.value)
            IntRange(match.range.first, match.range.first + raw.length)
        }.toList()
        val urlLinkStyle = TextLinkStyles(
            SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline),
        )

        var i = 0
        while (i < text.length) {
            // Only a URL starting exactly at i is taken; URL starts fall outside emoji runs since
            // the walk reaches them codepoint by codepoint.
            val urlRange = urlRanges.firstOrNull { it.first == i }
            if (urlRange != null) {
                val raw = text.substring(urlRange.first, urlRange.last)
                val absoluteUrl = if (raw.startsWith("www.", ignoreCase = true)) {
                    "https://$raw"
                } else {
                    raw
                }

                builder.pushLink(
                    LinkAnnotation.Url(
                        url = absoluteUrl,
                        styles = urlLinkStyle,
                    ),
                )
                builder.append(raw)
                builder.pop()
                // last is already the exclusive end, so the walk resumes at the first character
                // after the link.
                i = urlRange.last
                continue
            }
            val match = matchPackEmojiAt(text, i)
            if (match != null) {
                val (key, len) = match
                // The running index keeps ids unique when the same emoji repeats, since each
                // placeholder needs its own map entry.
                val id = "tgs_${emojiIndex}_$key"
                // The key is the alternate text, shown where inline content cannot render.
                builder.appendInlineContent(id, key)
                inlineContent[id] = InlineTextContent(
                    Placeholder(
                        width = (1.2).em,
                        height = (1.2).em,
                        placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
                    ),
                ) {
                    val emoji = codepointKeyToEmoji(key)
                    TgsReaction(
                        emoji = emoji,
                        modifier = Modifier,
                        iterations = iterations,
                        replayOnTap = replayOnTap,
                    )
                }
                i += len
                emojiIndex += 1
                continue
            }
            // Plain character — advance one codepoint (one or two UTF-16 units).
            val cp = text.codePointAt(i)
            // Copies a surrogate pair whole so the builder never splits a codepoint.
            builder.append(text, i, i + Character.charCount(cp))
            i += Character.charCount(cp)
        }
        builder.toAnnotatedString() to inlineContent
    }
}
