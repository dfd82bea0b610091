/*
 * An invite code, with its status, creation and expiry times, and an optional time it was used.
 */
package org.evvato.sync.data.model

data class Invite(
    val code: String,
    val status: InviteStatus = InviteStatus.ACTIVE,
    val createdAt: Long,
    val expiresAt: Long,
    val usedAt: Long? = null
)
