/*
 * Message delivery states; fromString ignores case, so "Read" gives READ, and any unknown string
 * gives SENDING.
 */
package org.evvato.sync.data.model

enum class MessageStatus {
    SENDING, SENT, DELIVERED, READ, FAILED;

    companion object {
        fun fromString(s: String): MessageStatus = when (s.lowercase()) {
            "sending" -> SENDING
            "sent" -> SENT
            "delivered" -> DELIVERED
            "read" -> READ
            "failed" -> FAILED
            else -> SENDING
        }
    }
}
