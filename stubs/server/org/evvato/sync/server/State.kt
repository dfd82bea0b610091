// Stand-in for the messaging server: everything it stores (in memory) and the steps REST and WebSocket share.
package org.evvato.sync.server

import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Builds JSON from plain values; null values are left out, because the client reads "null" as text. */
fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(v.map { json(it) })
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = json(mapOf(*pairs)) as JsonObject

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

fun now(): String = Instant.now().toString()

class User(
    val id: String,
    var nickname: String,
    val token: String,
    var identityKey: String,
    var signedPreKey: String,
    var signedPreKeySignature: String,
    var signedPreKeyId: Int,
    val registrationId: Int,
    val preKeys: ArrayDeque<JsonElement>,
) {
    var avatar: String? = null
    var backup: String? = null
    var deleted = false
    var deleteToken: String? = null
    var deleteTokenExpires: Instant = Instant.EPOCH
    var inboxQueueId: String? = null
    var socket: WsSession? = null
    var online = false
    var lastSeen: Long? = null
    val contacts = mutableSetOf<String>()
}

class Invite(val code: String, val owner: String?, val createdAt: Instant, val expiresAt: Instant) {
    var usedBy: String? = null
    var usedAt: Instant? = null

    fun status(): String = when {
        usedBy != null -> "used"
        Instant.now().isAfter(expiresAt) -> "expired"
        else -> "active"
    }

    fun json(): JsonObject = obj(
        "code" to code, "status" to status(),
        "created_at" to createdAt.toString(), "expires_at" to expiresAt.toString(), "used_at" to usedAt?.toString(),
        "createdAt" to createdAt.toString(), "expiresAt" to expiresAt.toString(), "usedAt" to usedAt?.toString(),
    )
}

class DirectMessage(val id: Long, val from: String, val to: String, val payload: String, val createdAt: String, val clientMsgId: String?)

class GroupMessage(val id: Long, val groupId: String, val from: String, val payload: String, val createdAt: String, val pending: MutableSet<String>)

class Member(val userId: String, val role: String, val joinedAt: String)

class Group(val id: String, var name: String, val createdBy: String, val createdAt: String) {
    val members = LinkedHashMap<String, Member>()
    var avatar: String? = null
    var avatarUpdatedAt: String? = null
}

class DropBox(val id: String, val deleteToken: String, var policy: String) {
    val messages = mutableListOf<Pair<String, Instant>>()
}

/** All state; callers hold the monitor of this object while they read or change it. */
class State(seedInvites: List<String>, val donationAddress: String?) {
    val users = HashMap<String, User>()
    val byToken = HashMap<String, User>()
    val invites = LinkedHashMap<String, Invite>()
    val direct = java.util.TreeMap<Long, DirectMessage>()
    val groupMessages = java.util.TreeMap<Long, GroupMessage>()
    val groups = LinkedHashMap<String, Group>()
    val queueOwner = HashMap<String, String>()
    val relay = HashMap<String, LinkedHashMap<String, String>>()
    val drops = HashMap<String, DropBox>()
    /** Anonymous telemetry records, sealed to the owner's key, as they were posted. */
    val telemetry = mutableListOf<ByteArray>()
    private val random = SecureRandom()
    val turnSecret = randomHex(32)
    private var lastId = 0L
    private var lastDropAt = Instant.EPOCH

    init {
        seedInvites.forEach { addInvite(it, null) }
    }

    fun nextId(): Long = ++lastId

    fun randomHex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun uuid(): String = UUID.randomUUID().toString()

    fun addInvite(code: String, owner: String?): Invite {
        val created = Instant.now()
        return Invite(code, owner, created, created.plusSeconds(INVITE_TTL_SECONDS)).also { invites[code] = it }
    }

    fun newInviteCode(): String {
        var code: String
        do code = "PH-%09d".format(random.nextInt(1_000_000_000)) while (code in invites)
        return code
    }

    /** Drop messages are fetched by created_at cursor, so each one gets a strictly later instant. */
    fun nextDropInstant(): Instant {
        val t = Instant.now()
        lastDropAt = if (t.isAfter(lastDropAt)) t else lastDropAt.plusNanos(1_000)
        return lastDropAt
    }

    fun link(a: String, b: String) {
        val ua = users[a] ?: return
        val ub = users[b] ?: return
        if (a == b) return
        ua.contacts += b
        ub.contacts += a
    }

    /** Contacts plus everyone who shares a group: they get presence, avatar and deletion notices. */
    fun related(u: User): List<User> {
        val ids = u.contacts.toMutableSet()
        groups.values.filter { u.id in it.members }.forEach { ids += it.members.keys }
        ids -= u.id
        return ids.mapNotNull { users[it] }
    }

    fun push(userId: String, frame: JsonObject): Boolean = users[userId]?.socket?.sendJson(frame) ?: false

    fun messageFrame(m: DirectMessage) = obj("type" to "message", "id" to m.id, "from" to m.from, "payload" to m.payload, "timestamp" to m.createdAt)

    fun groupMessageFrame(m: GroupMessage) = obj(
        "type" to "group_msg", "id" to m.id, "group_id" to m.groupId, "from" to m.from,
        "from_nickname" to (users[m.from]?.nickname ?: ""), "payload" to m.payload, "timestamp" to m.createdAt,
    )

    /** Removes a queued 1:1 message once its recipient has it, and tells the sender. */
    fun ackDirect(userId: String, id: Long?): Boolean {
        val m = direct[id ?: return false] ?: return false
        if (m.to != userId) return false
        direct.remove(m.id)
        push(m.from, obj("type" to "delivered", "message_id" to m.id, "to" to userId))
        return true
    }

    fun ackGroup(userId: String, id: Long?): Boolean {
        val m = groupMessages[id ?: return false] ?: return false
        if (!m.pending.remove(userId)) return false
        if (m.pending.isEmpty()) groupMessages.remove(m.id)
        push(m.from, obj("type" to "group_delivered", "group_id" to m.groupId, "message_id" to m.id, "to" to userId, "ts" to System.currentTimeMillis()))
        return true
    }

    fun setPresence(u: User, online: Boolean) {
        u.online = online
        if (!online) u.lastSeen = System.currentTimeMillis()
        val frame = obj("type" to "presence", "user_id" to u.id, "status" to if (online) "online" else "offline", "last_seen" to u.lastSeen)
        related(u).forEach { push(it.id, frame) }
    }

    fun groupJson(g: Group, me: String? = null) = obj(
        "id" to g.id, "name" to g.name, "createdBy" to g.createdBy, "createdAt" to g.createdAt,
        "myRole" to me?.let { g.members[it]?.role }, "memberCount" to g.members.size,
        "members" to g.members.values.map {
            obj("userId" to it.userId, "nickname" to (users[it.userId]?.nickname ?: ""), "role" to it.role, "joinedAt" to it.joinedAt)
        },
    )

    fun groupUpdate(g: Group, action: String, vararg extra: Pair<String, Any?>, to: Collection<String> = g.members.keys) {
        val frame = obj("type" to "group_update", "action" to action, "group" to obj("id" to g.id, "name" to g.name, "createdBy" to g.createdBy), *extra)
        to.forEach { push(it, frame) }
    }

    companion object {
        const val INVITE_TTL_SECONDS = 7L * 24 * 3600
    }
}
