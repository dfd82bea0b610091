package org.evvato.sync.data.model

import kotlinx.serialization.Serializable

// ── Reply to metadata ──────────────────────────────────────────

@Serializable
data class ReplyTo(
    val id: String,
    val text: String,
    val from: String,
    val fromNickname: String? = null,
    val imageUrl: String? = null,
    val attachmentType: String? = null,
    val voiceDuration: Int? = null,
    val isRich: Boolean = false
)
