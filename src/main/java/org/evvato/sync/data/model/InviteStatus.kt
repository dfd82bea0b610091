/*
 * Three invite states, with a parser from text that ignores case.
 */
package org.evvato.sync.data.model

enum class InviteStatus {
    ACTIVE, USED, EXPIRED;

    companion object {
        /**
         * Unrecognised text, such as "revoked", falls back to ACTIVE instead of throwing.
         */
        fun fromString(value: String): InviteStatus =
            when (value.lowercase()) {
                "active"  -> ACTIVE
                "used"    -> USED
                "expired" -> EXPIRED
                else      -> ACTIVE
            }
    }
}
