/*
 * Holds the fixed, ordered list of codepoint keys for the bundled emoji pack, in the same format
 * that codepointKeyToEmoji splits on '-' and parses as hex.
 */
package org.evvato.sync.ui.components

/**
 * Bundled emoji pack. Keys are codepoint strings joined by '-', lowercase hex
 * (e.g. 2764-fe0f). Order is the display order in the pack.
 */
object EmojiPack {
    /**
     * Some entries join several codepoints, so one key can stand for a multi-codepoint sequence.
     * Lowercase matters: emojiToCodepointKey builds keys with Integer.toString(cp, 16), which
     * gives lowercase hex, so keys built from text compare equal to these as plain strings.
     */
    val ORDER: List<String> = listOf(
        "1f600", "1f601", "1f605", "1f602", "1f643", "1fae0", "1f609", "1f60a",
        "1f607", "1f970", "1f60d", "1f929", "1f618", "1f972", "1f60b", "1f92a",
        "1f61d", "1f911", "1f917", "1fae2", "1f92b", "1f914", "1fae1", "1f910",
        "1f928", "1f610", "1f611", "1f636", "1fae5", "1f636-200d-1f32b-fe0f",
        "1f60f", "1f644", "1f62c", "1f925", "1fae8", "1f614", "1f924", "1f634",
        "1f912", "1f915", "1f922", "1f92e", "1f927", "1f975", "1f976", "1f974",
        "1f635", "1f635-200d-1f4ab", "1f92f", "1f973", "1f978", "1f60e", "1f9d0",
        "1fae4", "2639-fe0f", "1f62e", "1f633", "1f97a", "1f979", "1f622", "1f62d",
        "1f631", "1f61e", "1f971", "1f624", "1f621", "1f620", "1f92c", "1f608",
        "1f47f", "2620-fe0f", "1f4a9", "1f921", "1f47b", "1f47d", "1f47e", "1f916",
        "1f494", "2764-fe0f-200d-1f525", "2764-fe0f", "1f4af", "1f44b", "1f44c",
        "1f44d", "1f44e", "1f440", "1f436", "1f431", "1f344", "2708-fe0f",
        "1f680", "1f31a", "1f31d", "1f525", "1f383", "1f381", "1f5ff", "26d4-fe0f",
        "1f519", "1f51c",
    )
}
