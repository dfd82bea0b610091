package org.evvato.sync.ui.components.bubble

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun formatBubbleTime(ts: Long): String { return bubbleTimeFmt.format(Date(ts)) }

private val bubbleTimeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

fun formatFileSize(bytes: Long): String {
  // The decimal separator of the MB value follows the default locale. For example, 1572864 bytes
  // gives "1.5MB".
  return when {
    bytes < 1024
    -> "${bytes}B"
    // Integer division truncates, so 1536 bytes shows "1KB".
    bytes < 1024 * 1024
    -> "${bytes / 1024}KB"
    else
    -> "%.1f".format(bytes / (1024.0 * 1024)).let { "${it}MB" }
  }
}

/**
 * Minutes are not wrapped into hours, so 3725 gives "62:05".
 */
fun formatDuration(seconds: Int): String { val m = seconds / 60; val s = seconds % 60; return "$m:${s.toString().padStart(2, '0')}" }

/**
 * Formats the remaining time as `M:SS` under an hour and as `Hh Mm`
 * otherwise. Once the time is up this returns `0:00`.
 */
fun formatCountdown(remainingMs: Long): String {
  if (remainingMs <= 0) return "0:00"
  // Sub-second remainders are dropped, so 1999 ms shows "0:01".
  val totalSeconds = (remainingMs / 1_000).toInt()
  // At an hour or more the seconds are dropped, so 3725000 ms shows "1h 2m".
  return when {
    totalSeconds < 60 -> "0:${totalSeconds.toString().padStart(2, '0')}"
    // For example, 754000 ms gives "12:34".
    totalSeconds < 3_600 -> "${totalSeconds / 60}:${(totalSeconds % 60).toString().padStart(2, '0')}"
    else -> "${totalSeconds / 3_600}h ${(totalSeconds % 3_600) / 60}m"
  }
}

fun countEmojisOnly(text: String): Int {
  val trimmed = text.trim()
  if (trimmed.isEmpty()) return 0
  var count = 0
  var i = 0
  while (i < trimmed.length) {
    val cp = trimmed.codePointAt(i)
    val charCount = Character.charCount(cp)
    // Whitespace between emoji is skipped and never counted.
    if (Character.isWhitespace(cp)) { i += charCount; continue }
    // Any other visible character makes the whole text count as zero rather than giving a partial
    // count.
    if (!isEmojiCodePoint(cp)) return 0
    count++
    i += charCount
    // skip skin-tone / ZWJ modifiers: continue consuming code points that
    // are part of this grapheme cluster (variation selectors, skin tone
    // modifiers, ZWJ sequences)
    while (i < trimmed.length) {
      val next = trimmed.codePointAt(i)
      val nextCount = Character.charCount(next)
      if (next == 0xFE0F || next == 0xFE0E || next == 0x200D) {
        i += nextCount
        // The code point after a ZWJ is consumed unchecked, so a joined sequence such as a family
        // emoji counts as one.
        if (next == 0x200D && i < trimmed.length) { i += Character.charCount(trimmed.codePointAt(i)); }
        continue
      }
      // skin tone modifiers U+1F3FB..U+1F3FF
      if (next in 0x1F3FB..0x1F3FF) { i += nextCount; continue }
      // keycap combining U+20E3
      if (next == 0x20E3) { i += nextCount; continue }
      // tag characters U+E0020..U+E007F
      if (next in 0xE0020..0xE007F) { i += nextCount; continue }
      break
    }
  }
  return count
}

/**
 * Plain '*' and '#' pass on their own, so "#" yields a count of 1, while digits do not.
 */
fun isEmojiCodePoint(cp: Int): Boolean {
  return cp in 0x1F600..0x1F64F || // emoticons
    cp in 0x1F300..0x1F5FF || // misc symbols & pictographs
    cp in 0x1F680..0x1F6FF || // transport & map
    cp in 0x1F1E0..0x1F1FF || // flags
    cp in 0x2600..0x27BF || // misc symbols & dingbats
    cp in 0x1F900..0x1F9FF || // supplemental symbols
    cp in 0x1FA00..0x1FA6F || // chess, mahjongg, cards
    cp in 0x1FA70..0x1FAFF || // symbols & pictographs extended-A
    cp in 0x2702..0x27B0 || // dingbats
    cp in 0xFE00..0xFE0F || // variation selectors
    cp in 0x231A..0x23FA || // misc technical
    cp == 0x200D || // ZWJ
    cp == 0x2764 || // heavy black heart
    cp == 0x2B50 || // star
    cp == 0x2B55 || // heavy large circle
    cp == 0x2934 || cp == 0x2935 || // arrows
    cp == 0x25AA || cp == 0x25AB || cp == 0x25FE || cp == 0x25FD || // squares
    cp in 0x2194..0x21AA || cp in 0x23E9..0x23F3 || cp in 0x23F8..0x23FA ||
    cp in 0x2300..0x23FF ||
    cp == 0x00A9 || cp == 0x00AE || // © ®
    cp in 0x2030..0x2049 || // general punctuation
    (cp in 0x203C..0x3299 && (
      cp == 0x203C || cp == 0x2049 || cp == 0x2122 || cp == 0x2139 ||
      cp in 0x2190..0x21FF || cp in 0x2300..0x23FF || cp in 0x2460..0x24FF ||
      cp in 0x25A0..0x25FF || cp in 0x2600..0x27BF || cp in 0x2900..0x297F ||
      cp in 0x2B00..0x2BFF || cp == 0x3030 || cp == 0x303D ||
      cp == 0x3297 || cp == 0x3299)) ||
    cp == 0x2A || cp == 0x23 // * #
}
