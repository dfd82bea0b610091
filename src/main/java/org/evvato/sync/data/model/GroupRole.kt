/*
 * Two group roles, with a lenient parser from text.
 */
package org.evvato.sync.data.model

enum class GroupRole {
    ADMIN, MEMBER;

    companion object {
        /**
         * Matching ignores case; any value other than "admin" becomes MEMBER.
         */
        fun fromString(value: String): GroupRole =
            when (value.lowercase()) {
                "admin" -> ADMIN
                else -> MEMBER
            }
    }
}
