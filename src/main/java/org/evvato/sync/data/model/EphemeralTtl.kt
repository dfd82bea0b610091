/*
 * Fixed lifetimes in milliseconds, with OFF as zero.
 */
package org.evvato.sync.data.model

enum class EphemeralTtl(val ms: Long) {
    OFF(0),
    TEN_MINUTES(10 * 60_000L),
    ONE_HOUR(60 * 60_000L),
    TWENTY_FOUR_HOURS(24 * 60 * 60_000L);

    companion object {
        /**
         * Any unmatched value falls back to OFF.
         */
        fun fromMs(ms: Long): EphemeralTtl = entries.find { it.ms == ms } ?: OFF
    }
}
