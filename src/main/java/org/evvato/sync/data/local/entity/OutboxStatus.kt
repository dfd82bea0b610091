package org.evvato.sync.data.local.entity

/**
 * Outbox row states. The worker stores the two PENDING_* names; the others are the states the
 * DAO's SQL writes or matches, in lowercase.
 */
enum class OutboxStatus {
    PENDING_DIRECT,
    PENDING_RELAY,
    RELAYED,
    DEAD_LETTER,
    PENDING,
    SENDING,
    WAITING_PATH,
    LOCKED
}
