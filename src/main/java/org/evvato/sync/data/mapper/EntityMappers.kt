/*
 * Converts between the stored entity classes and the domain models for contacts, direct messages,
 * groups, group members, group messages, invites and chat previews, as pairs of extension
 * functions. Nested values such as attachments, replies and reactions are kept in entity columns
 * as JSON text through one shared Json instance. Decoding is lenient, so a column that cannot be
 * parsed yields an empty or null value and the rest of the row still maps. Status text differs by
 * table: direct messages store it capitalised, while group messages, member roles and invites
 * store the lowercase enum name.
 */
package org.evvato.sync.data.mapper

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.evvato.sync.data.local.dao.ChatWithPreview
import org.evvato.sync.data.local.entity.ContactEntity
import org.evvato.sync.data.local.entity.GroupEntity
import org.evvato.sync.data.local.entity.GroupMemberEntity
import org.evvato.sync.data.local.entity.GroupMessageEntity
import org.evvato.sync.data.local.entity.InviteEntity
import org.evvato.sync.data.local.entity.MessageEntity
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.ChatPreviewData
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.EphemeralTtl
import org.evvato.sync.data.model.Group
import org.evvato.sync.data.model.GroupMember
import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.data.model.GroupRole
import org.evvato.sync.data.model.Invite
import org.evvato.sync.data.model.InviteStatus
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.model.MessageStatus
import org.evvato.sync.data.model.ReplyTo

/**
 * Every encode and decode here shares this instance, and ignoreUnknownKeys lets JSON with extra
 * fields still decode.
 */
private val json = Json { ignoreUnknownKeys = true }
/**
 * Built once and reused, because attachments are stored as a JSON array in both message tables.
 */
private val attachmentListSerializer = ListSerializer(Attachment.serializer())

/**
 * Reads the attachment column with two attempts: first as an array, then as one bare object, which
 * is wrapped in a one-element list. If both attempts fail, the result is an empty list, so
 * unreadable attachment data is dropped rather than thrown.
 */
private fun String?.toAttachmentList(): List<Attachment> {
    // A null column means the row has no attachments.
    if (this == null) return emptyList()
    return runCatching { json.decodeFromString(attachmentListSerializer, this) }.getOrElse {
        // fall back to decoding a single Attachment object
        runCatching { listOf(json.decodeFromString(Attachment.serializer(), this)) }.getOrDefault(emptyList())
    }
}

/**
 * An empty list becomes null rather than "[]". Reading back gives an empty list again, so the
 * round trip is stable.
 */
private fun List<Attachment>.toAttachmentJson(): String? {
    if (isEmpty()) return null
    return json.encodeToString(attachmentListSerializer, this)
}

// ── Contact ──────────────────────────────────────────────────────────

fun ContactEntity.toDomain() = Contact(
    userId, nickname, isOnline, lastSeen, alias, avatarUri, isShielded,
    compromised = compromised,
    deleted = deleted,
    archivedLocally = archivedLocally,
    peerInboxQueueId = peerInboxQueueId
)

/**
 * The public key is not part of Contact, so it must be passed in; with the default, publicKey
 * is written as null.
 */
fun Contact.toEntity(publicKey: String? = null) = ContactEntity(
    userId = userId,
    nickname = nickname,
    isOnline = isOnline,
    lastSeen = lastSeen,
    alias = alias,
    avatarUri = avatarUri,
    publicKey = publicKey,
    isShielded = isShielded,
    compromised = compromised,
    deleted = deleted,
    archivedLocally = archivedLocally,
    peerInboxQueueId = peerInboxQueueId,
)

// ── Message ──────────────────────────────────────────────────────────

fun MessageEntity.toDomain(): Message {
    // The list is decoded once. Its first element fills the single attachment field, so both
    // fields agree after loading.
    val attachList = attachmentJson.toAttachmentList()
    return Message(
        id = id,
        from = fromUser,
        to = toUser,
        text = text,
        timestamp = timestamp,
        status = MessageStatus.fromString(status),
        attachment = attachList.firstOrNull(),
        attachments = attachList,
        ttl = EphemeralTtl.fromMs(ttlMs),
        expiresAt = expiresAt,
        burnOnRead = burnOnRead,
        burned = burned,
        replyTo = replyToJson?.let {
            // Unreadable reply JSON becomes null instead of failing the whole message.
            runCatching { json.decodeFromString(ReplyTo.serializer(), it) }.getOrNull()
        },
        isForwarded = isForwarded,
        isRich = isRich,
        editedAt = editedAt,
        reactions = reactionsJson?.let {
            // Reactions are a map from a string key to a list of strings. A null column and a
            // parse failure both become an empty map. toEntity writes an empty map back as null,
            // so empty reactions round-trip.
            runCatching {
                json.decodeFromString(
                    MapSerializer(String.serializer(), ListSerializer(String.serializer())),
                    it
                )
            }.getOrNull()
        } ?: emptyMap(),
    serverSeq = serverSeq
    )
}

/**
 * Message has no chat id, so the caller supplies it. Attachments fall back to the single
 * attachment field when the list is empty, so a message that only sets attachment still stores it.
 * The type column follows the first attachment: a list of an Image then a Document gives "image",
 * and no attachment gives "text".
 */
fun Message.toEntity(chatId: String) = MessageEntity(
    id = id,
    chatId = chatId,
    fromUser = from,
    toUser = to,
    text = text,
    timestamp = timestamp,
    // The messages table holds statuses capitalised ("Sent"), the form MessageDao's SQL compares.
    status = status.name.lowercase().replaceFirstChar { it.uppercase() },
    attachmentJson = (if (attachments.isNotEmpty()) attachments else listOfNotNull(attachment)).toAttachmentJson(),
    ttlMs = ttl.ms,
    expiresAt = expiresAt,
    burnOnRead = burnOnRead,
    burned = burned,
    replyToJson = replyTo?.let { json.encodeToString(ReplyTo.serializer(), it) },
    isForwarded = isForwarded,
    isRich = isRich,
    editedAt = editedAt,
    reactionsJson = if (reactions.isNotEmpty()) json.encodeToString(
        MapSerializer(String.serializer(), ListSerializer(String.serializer())),
        reactions
    ) else null,
    serverSeq = serverSeq,
    // Storage → Clear finds photo, document and voice rows by this type.
    type = when (attachments.firstOrNull() ?: attachment) {
        is Attachment.Image -> "image"
        is Attachment.Document -> "document"
        is Attachment.Voice -> "voice"
        else -> "text"
    }
)

// ── Group ────────────────────────────────────────────────────────────

fun GroupEntity.toDomain(lastMessage: GroupMessage? = null) = Group(
    id = id,
    name = name,
    createdBy = createdBy,
    createdAt = createdAt,
    lastMessage = lastMessage,
    unreadCount = unreadCount,
    isProtected = isProtected,
    avatarUri = avatarUri,
    isDeadDrop = isDeadDrop,
    dropBoxId = dropBoxId,
    dropDeleteToken = dropDeleteToken,
    dropInvitePolicy = dropInvitePolicy,
    dropLastFetchAt = dropLastFetchAt,
)

fun Group.toEntity() = GroupEntity(
    id = id,
    name = name,
    createdBy = createdBy,
    createdAt = createdAt,
    unreadCount = unreadCount,
    isProtected = isProtected,
    avatarUri = avatarUri,
    isDeadDrop = isDeadDrop,
    dropBoxId = dropBoxId,
    dropDeleteToken = dropDeleteToken,
    dropInvitePolicy = dropInvitePolicy,
    dropLastFetchAt = dropLastFetchAt,
)

// ── GroupMember ──────────────────────────────────────────────────────

fun GroupMemberEntity.toDomain() = GroupMember(
    userId = userId,
    nickname = nickname,
    role = GroupRole.fromString(role),
    avatarUri = avatarUri,
    compromised = compromised,
)

/**
 * The group id is not part of GroupMember, so the caller passes it. The role is stored as its
 * lowercase enum name, for example a constant ADMIN becomes "admin". GroupRole.fromString turns
 * that text back into a role.
 */
fun GroupMember.toEntity(groupId: String) = GroupMemberEntity(
    groupId = groupId,
    userId = userId,
    nickname = nickname,
    role = role.name.lowercase(),
    avatarUri = avatarUri,
    compromised = compromised,
)

// ── GroupMessage ─────────────────────────────────────────────────────

fun GroupMessageEntity.toDomain(): GroupMessage {
    // This follows the same steps as the direct-message mapping: the first decoded attachment also
    // fills the single attachment field.
    val attachList = attachmentJson.toAttachmentList()
    // Unlike the direct-message mapping, no editedAt is read here.
    return GroupMessage(
        id = id,
        groupId = groupId,
        from = fromUser,
        fromNickname = fromNickname,
        text = text,
        timestamp = timestamp,
        status = MessageStatus.fromString(status),
        attachment = attachList.firstOrNull(),
        attachments = attachList,
        ttl = EphemeralTtl.fromMs(ttlMs),
        expiresAt = expiresAt,
        burnOnRead = burnOnRead,
        burned = burned,
        replyTo = replyToJson?.let {
            // As in direct messages, a reply that cannot be parsed becomes null.
            runCatching { json.decodeFromString(ReplyTo.serializer(), it) }.getOrNull()
        },
        isForwarded = isForwarded,
        isRich = isRich,
        reactions = reactionsJson?.let {
            // Reactions decode the same way as for direct messages: a null column or a failed
            // parse gives an empty map.
            runCatching {
                json.decodeFromString(
                    MapSerializer(String.serializer(), ListSerializer(String.serializer())),
                    it
                )
            }.getOrNull()
        } ?: emptyMap(),
        serverSeq = serverSeq
    )
}

/**
 * Status is written as the plain lowercase enum name, unlike the capitalised form Message.toEntity
 * uses for the direct-message table. No type or editedAt argument is passed, so attachment-based
 * type tagging is done only for direct messages.
 */
fun GroupMessage.toEntity() = GroupMessageEntity(
    id = id,
    groupId = groupId,
    fromUser = from,
    fromNickname = fromNickname,
    text = text,
    timestamp = timestamp,
    status = status.name.lowercase(),
    attachmentJson = (if (attachments.isNotEmpty()) attachments else listOfNotNull(attachment)).toAttachmentJson(),
    ttlMs = ttl.ms,
    expiresAt = expiresAt,
    burnOnRead = burnOnRead,
    burned = burned,
    replyToJson = replyTo?.let { json.encodeToString(ReplyTo.serializer(), it) },
    isForwarded = isForwarded,
    isRich = isRich,
    reactionsJson = if (reactions.isNotEmpty()) json.encodeToString(
        MapSerializer(String.serializer(), ListSerializer(String.serializer())),
        reactions
    ) else null,
    serverSeq = serverSeq
)

// ── Invite ───────────────────────────────────────────────────────────

fun InviteEntity.toDomain() = Invite(code, InviteStatus.fromString(status), createdAt, expiresAt, usedAt)

/**
 * The status is stored as its lowercase enum name, the same convention used for group message
 * status and member role.
 */
fun Invite.toEntity() = InviteEntity(
    code = code,
    status = status.name.lowercase(),
    createdAt = createdAt,
    expiresAt = expiresAt,
    usedAt = usedAt,
)

// ── ChatWithPreview ─────────────────────────────────────────────────

fun ChatWithPreview.toDomain() = ChatPreviewData(
    contactId = contactId,
    unreadCount = unreadCount,
    lastActivity = lastActivity,
    pinned = pinned,
    muted = muted,
    contactNickname = contact?.nickname,
    contactAlias = contact?.alias,
    contactIsOnline = contact?.isOnline,
    contactLastSeen = contact?.lastSeen,
    contactIsShielded = contact?.isShielded,
    contactCompromised = contact?.compromised,
    contactDeleted = contact?.deleted,
    contactAvatarUri = contact?.avatarUri,
    contactArchivedLocally = contact?.archivedLocally,
    lastMsgText = lastMsgText,
    lastMsgTimestamp = lastMessage?.timestamp,
    lastMsgBurned = lastMessage?.burned,
    lastMsgAttachmentJson = lastMessage?.attachmentJson,
)
