package org.evvato.sync.ui.screens.settings.backup

import android.content.Context
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

/**
 * BIP-39 implementation using the canonical English wordlist.
 * 
 * Wordlist: 2048 words in specific order.
 * Generation: 128 bits entropy + 4 bits checksum = 132 bits → 12 words.
 * Validation: recompute checksum from the word indices, compare.
 */
object Bip39 {

    private const val WORD_COUNT = 12
    private const val ENTROPY_BITS = 128
    private const val CHECKSUM_BITS = 4
    /**
     * 132 bits split exactly into 12 words of 11 bits each, and 2^11 equals WORDLIST_SIZE, so
     * every index is in range.
     */
    private const val TOTAL_BITS = ENTROPY_BITS + CHECKSUM_BITS  // 132
    private const val WORDLIST_SIZE = 2048

    private val rng = SecureRandom()

    @Volatile
    private var cachedWordlist: List<String>? = null

    private fun wordlist(context: Context): List<String> {
        // The check and the store are not atomic, so two threads may both load the list; both get
        // the same words.
        cachedWordlist?.let { return it }
        val resId = context.resources.getIdentifier("bip39_english", "raw", context.packageName)
        val words = context.resources.openRawResource(resId)
            .bufferedReader()
            .useLines { it.map(String::trim).filter(String::isNotEmpty).toList() }
        // Any other count would put 11-bit indices out of range or shift word meanings, so a bad
        // resource fails here instead.
        require(words.size == WORDLIST_SIZE) {
            "BIP-39 wordlist must have $WORDLIST_SIZE words, found ${words.size}"
        }
        cachedWordlist = words
        return words
    }

    /** Generate 12 random BIP-39 words */
    fun generate(context: Context): List<String> {
        val wl = wordlist(context)
        // 128 bits entropy
        val entropy = ByteArray(ENTROPY_BITS / 8)
        rng.nextBytes(entropy)

        // SHA-256 checksum
        val hash = MessageDigest.getInstance("SHA-256").digest(entropy)
        val checksum = hash[0]

        // Collect 132 bits into a bit array
        val allBits = BooleanArray(TOTAL_BITS)
        // First 128 bits from entropy
        for (i in 0 until ENTROPY_BITS) {
            val byteIdx = i / 8
            // Bits are taken most significant first, so bit 0 is the top bit of byte 0.
            val bitIdx = 7 - (i % 8)
            allBits[i] = (entropy[byteIdx].toInt() shr bitIdx) and 1 == 1
        }
        // First 4 bits from checksum byte
        for (i in 0 until CHECKSUM_BITS) {
            // Only the top 4 bits of the first hash byte form the checksum, per 128 / 32 = 4.
            allBits[ENTROPY_BITS + i] = (checksum.toInt() shr (7 - i)) and 1 == 1
        }

        // 12 words, 11 bits each
        return (0 until WORD_COUNT).map { w ->
            var idx = 0
            for (b in 0 until 11) {
                // The first bit of each group becomes bit 10 of the index, so 11 set bits give
                // 2047, the last word.
                if (allBits[w * 11 + b]) idx = idx or (1 shl (10 - b))
            }
            wl[idx]
        }
    }

    /** Validate a list of words against the BIP-39 wordlist */
    @Throws(NoSuchAlgorithmException::class)
    fun validate(context: Context, words: List<String>): Boolean {
        if (words.size != WORD_COUNT) return false
        val wl = wordlist(context)
        // Lookup is exact: words are not trimmed or lowercased, so "Abandon" or " abandon" is
        // rejected.
        val wlMap = wl.withIndex().associate { it.value to it.index }

        // Convert words back to bits
        val allBits = BooleanArray(TOTAL_BITS)
        for ((w, word) in words.withIndex()) {
            val idx = wlMap[word] ?: return false  // word not in wordlist
            for (b in 0 until 11) {
                allBits[w * 11 + b] = (idx shr (10 - b)) and 1 == 1
            }
        }

        // Extract 128 bits of entropy (first 128 bits)
        val entropy = ByteArray(ENTROPY_BITS / 8)
        for (i in 0 until ENTROPY_BITS) {
            if (allBits[i]) {
                // This rebuilds the same most-significant-first byte layout generate uses, so
                // valid phrases round-trip.
                entropy[i / 8] = (entropy[i / 8].toInt() or (1 shl (7 - (i % 8)))).toByte()
            }
        }

        // Recompute checksum, compare first 4 bits
        val hash = MessageDigest.getInstance("SHA-256").digest(entropy)
        val expectedChecksum = hash[0]
        for (i in 0 until CHECKSUM_BITS) {
            val expected = (expectedChecksum.toInt() shr (7 - i)) and 1 == 1
            // Roughly one in sixteen random word sets still passes, since only 4 bits are checked.
            if (allBits[ENTROPY_BITS + i] != expected) return false
        }
        return true
    }
}
