// Stand-in for the messaging server: the REST endpoints of SyncApi and DropApi.
package org.evvato.sync.server

import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class Reply(val status: Int, val body: JsonElement?, val bytes: ByteArray? = null, val mime: String = "application/json")

class Request(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: JsonObject, val raw: ByteArray)

private fun ok(body: JsonElement = obj("ok" to true)) = Reply(200, body)
private fun fail(status: Int, error: String) = Reply(status, obj("error" to error))

class Rest(private val s: State) {

    /** Called with the monitor of [s] held. */
    fun handle(r: Request): Reply {
        val p = r.path.trim('/').split('/')
        val m = r.method
        when {
            r.path == "/api/health" -> return ok(obj("status" to "ok"))
            r.path == "/api/auth/register" && m == "POST" -> return register(r.body)
            r.path == "/api/auth/verify-invite" && m == "POST" -> return verifyInvite(r.body)
            r.path == "/api/donation/address" && m == "GET" ->
                return ok(obj("usdt_trc20" to s.donationAddress, "enabled" to (s.donationAddress != null)))
            r.path == "/api/telemetry/blob" && m == "POST" -> { s.telemetry += r.raw; return ok() }
            p.size >= 2 && p[0] == "api" && p[1] == "drops" -> return drops(r, p)
        }
        val me = r.headers["authorization"]?.removePrefix("Bearer ")?.let { s.byToken[it] }
            ?: return fail(401, "unauthorized")
        return when {
            r.path == "/api/users/related" && m == "GET" ->
                ok(obj("contacts" to s.related(me).map { obj("id" to it.id, "nickname" to it.nickname, "is_deleted" to it.deleted) }))
            p.size == 3 && p[1] == "keys" -> keys(me, r, p[2])
            r.path == "/api/messages/pending" && m == "GET" -> pending(me, r)
            r.path == "/api/messages/ack" && m == "POST" ->
                ok(obj("deleted" to longs(r.body, "message_ids").count { s.ackDirect(me.id, it) }))
            p.size == 3 && p[1] == "invites" -> invites(me, r, p[2])
            p.size >= 2 && p[1] == "groups" -> groups(me, r, p)
            r.path == "/api/users/avatar" && m == "PUT" -> { me.avatar = r.body.str("avatar_base64"); ok() }
            p.size == 4 && p[1] == "users" && p[3] == "avatar" && m == "GET" -> avatar(p[2])
            p.size == 4 && p[1] == "users" && p[3] == "profile" && m == "GET" -> {
                val u = s.users[p[2]] ?: return fail(404, "no such user")
                ok(obj("nickname" to u.nickname, "is_deleted" to u.deleted, "has_avatar" to (u.avatar != null)))
            }
            r.path == "/api/backup" && m == "PUT" -> { me.backup = r.body.str("encrypted_data"); ok() }
            r.path == "/api/diagnostics" && m == "POST" -> { log("diagnostics from ${me.id.take(8)}: ${r.body.size} fields"); ok() }
            r.path == "/api/diagnostics/config-attest" && m == "POST" -> ok()
            r.path == "/api/turn/credentials" && m == "GET" -> turn(me)
            r.path == "/api/auth/request-delete-confirm" && m == "POST" -> {
                me.deleteToken = s.randomHex(16)
                me.deleteTokenExpires = Instant.now().plusSeconds(300)
                ok(obj("token" to me.deleteToken, "expires_at" to me.deleteTokenExpires.toString()))
            }
            r.path == "/api/auth/account" && m == "DELETE" -> deleteAccount(me, r)
            else -> fail(404, "no such endpoint")
        }
    }

    private fun longs(body: JsonObject, key: String): List<Long> =
        (body[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() } ?: emptyList()

    private fun register(b: JsonObject): Reply {
        val invite = b.str("code")?.let { s.invites[it] }
        if (invite == null || invite.status() != "active") return fail(400, "invalid invite")
        val nickname = b.str("nickname")
        val identityKey = b.str("identity_key")
        val spk = b.str("signed_pre_key")
        val spkSig = b.str("signed_pre_key_signature")
        if (nickname == null || identityKey == null || spk == null || spkSig == null) return fail(400, "missing field")
        val u = User(
            s.uuid(), nickname, s.randomHex(32), identityKey, spk, spkSig,
            b.str("signed_pre_key_id")?.toIntOrNull() ?: 0, b.str("registration_id")?.toIntOrNull() ?: 0,
            ArrayDeque((b["pre_keys"] as? JsonArray) ?: emptyList()),
        )
        s.users[u.id] = u
        s.byToken[u.token] = u
        invite.usedBy = u.id
        invite.usedAt = Instant.now()
        val inviter = invite.owner?.let { s.users[it] }
        if (inviter != null) {
            s.link(inviter.id, u.id)
            s.push(inviter.id, obj("type" to "new_contact", "user_id" to u.id, "nickname" to u.nickname))
        }
        return ok(obj("user_id" to u.id, "auth_token" to u.token, "inviter_id" to inviter?.id, "inviter_nickname" to inviter?.nickname))
    }

    private fun verifyInvite(b: JsonObject): Reply {
        val invite = b.str("code")?.let { s.invites[it] } ?: return ok(obj("valid" to false))
        return ok(obj("valid" to true, "status" to invite.status(), "expires_at" to invite.expiresAt.toString()))
    }

    private fun keys(me: User, r: Request, which: String): Reply {
        return when {
            which == "replenish" && r.method == "POST" -> {
                val added = (r.body["pre_keys"] as? JsonArray) ?: JsonArray(emptyList())
                me.preKeys.addAll(added)
                ok(obj("added" to added.size))
            }
            which == "rotate-signed" && r.method == "POST" -> {
                me.signedPreKey = r.body.str("signed_pre_key") ?: return fail(400, "missing field")
                me.signedPreKeySignature = r.body.str("signed_pre_key_signature") ?: return fail(400, "missing field")
                me.signedPreKeyId = r.body.str("signed_pre_key_id")?.toIntOrNull() ?: me.signedPreKeyId
                ok()
            }
            r.method == "GET" -> {
                val u = s.users[which]?.takeUnless { it.deleted } ?: return fail(404, "no such user")
                // Each fetch hands out one one-time prekey and consumes it.
                val oneTime = u.preKeys.removeFirstOrNull()
                ok(obj(
                    "identity_key" to u.identityKey, "signed_pre_key" to u.signedPreKey,
                    "signed_pre_key_signature" to u.signedPreKeySignature, "signed_pre_key_id" to u.signedPreKeyId,
                    "registration_id" to u.registrationId, "one_time_pre_key" to oneTime,
                    "replenish_needed" to (u.preKeys.size < REPLENISH_BELOW),
                ))
            }
            else -> fail(404, "no such endpoint")
        }
    }

    private fun pending(me: User, r: Request): Reply {
        val limit = r.query["limit"]?.toIntOrNull() ?: 100
        val after = r.query["after_id"]?.toLongOrNull() ?: 0L
        val mine = s.direct.tailMap(after, false).values.filter { it.to == me.id }
        val page = mine.take(limit)
        return ok(obj(
            "messages" to page.map { obj("id" to it.id, "from_user" to it.from, "encrypted_payload" to it.payload, "created_at" to it.createdAt) },
            "has_more" to (mine.size > page.size), "next_after_id" to (page.lastOrNull()?.id ?: after),
        ))
    }

    private fun invites(me: User, r: Request, which: String): Reply {
        return when {
            which == "generate" && r.method == "POST" -> {
                val invite = s.addInvite(s.newInviteCode(), me.id)
                ok(obj("code" to invite.code, "created_at" to invite.createdAt.toString(), "expires_at" to invite.expiresAt.toString()))
            }
            which == "list" && r.method == "GET" -> ok(obj("invites" to s.invites.values.filter { it.owner == me.id }.map { it.json() }))
            which == "redeem" && r.method == "POST" -> {
                val invite = r.body.str("code")?.let { s.invites[it] }
                val owner = invite?.owner?.let { s.users[it] }
                if (invite == null || owner == null || invite.status() != "active" || owner.id == me.id) {
                    fail(400, "invalid invite")
                } else {
                    invite.usedBy = me.id
                    invite.usedAt = Instant.now()
                    val queue = r.body.str("inbox_queue_id")
                    if (queue != null) {
                        s.queueOwner[queue] = me.id
                        me.inboxQueueId = queue
                    }
                    s.link(owner.id, me.id)
                    s.push(owner.id, obj("type" to "new_contact", "user_id" to me.id, "nickname" to me.nickname, "sender_inbox_queue_id" to queue))
                    ok(obj("success" to true, "contact_id" to owner.id, "contact_nickname" to owner.nickname))
                }
            }
            else -> fail(404, "no such endpoint")
        }
    }

    private fun groups(me: User, r: Request, p: List<String>): Reply {
        val m = r.method
        if (p.size == 2) {
            if (m == "GET") return ok(obj("groups" to s.groups.values.filter { me.id in it.members }.map { s.groupJson(it) }))
            if (m != "POST") return fail(404, "no such endpoint")
            val g = Group(s.uuid(), r.body.str("name") ?: return fail(400, "missing name"), me.id, now())
            g.members[me.id] = Member(me.id, "admin", g.createdAt)
            (r.body["members"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }
                ?.filter { s.users[it]?.deleted == false && it != me.id }
                ?.forEach { g.members[it] = Member(it, "member", g.createdAt) }
            s.groups[g.id] = g
            s.groupUpdate(g, "created", "actor_user_id" to me.id)
            return ok(s.groupJson(g))
        }
        val g = s.groups[p[2]]?.takeIf { me.id in it.members } ?: return fail(404, "no such group")
        val memberJson = { id: String -> obj("userId" to id, "nickname" to s.users[id]?.nickname) }
        return when {
            p.size == 3 && m == "GET" -> ok(s.groupJson(g, me.id))
            p.size == 3 && m == "PATCH" -> {
                g.name = r.body.str("name") ?: return fail(400, "missing name")
                s.groupUpdate(g, "renamed", "renamedBy" to me.id)
                ok()
            }
            p.size == 5 && p[3] == "messages" && p[4] == "pending" && m == "GET" -> ok(obj("messages" to
                s.groupMessages.values.filter { it.groupId == g.id && me.id in it.pending }.map {
                    obj("id" to it.id, "group_id" to it.groupId, "from_user" to it.from, "encrypted_payload" to it.payload, "created_at" to it.createdAt)
                }))
            p.size == 5 && p[3] == "messages" && p[4] == "ack" && m == "POST" -> {
                longs(r.body, "ids").forEach { s.ackGroup(me.id, it) }
                ok()
            }
            p.size == 4 && p[3] == "members" && m == "POST" -> {
                val id = r.body.str("userId")?.takeIf { s.users[it]?.deleted == false } ?: return fail(404, "no such user")
                if (id !in g.members) {
                    g.members[id] = Member(id, "member", now())
                    // The added user does not know the group yet: "created" has his client fetch and store it.
                    s.groupUpdate(g, "member_added", "member" to memberJson(id), "addedBy" to me.id, to = g.members.keys - id)
                    s.groupUpdate(g, "created", "actor_user_id" to me.id, to = listOf(id))
                }
                ok()
            }
            p.size == 5 && p[3] == "members" && m == "DELETE" -> {
                val id = p[4]
                if (id !in g.members) return fail(404, "not a member")
                if (id != me.id && g.members[me.id]?.role != "admin") return fail(403, "only an admin removes others")
                s.groupUpdate(g, if (id == me.id) "member_left" else "member_removed", "member" to memberJson(id), "removedBy" to me.id)
                g.members.remove(id)
                s.groupMessages.values.filter { it.groupId == g.id }.forEach { it.pending.remove(id) }
                s.groupMessages.values.removeIf { it.pending.isEmpty() }
                if (g.members.isEmpty()) s.groups.remove(g.id)
                ok()
            }
            p.size == 4 && p[3] == "avatar" && m == "PUT" -> {
                g.avatar = r.body.str("avatar_base64") ?: return fail(400, "missing avatar_base64")
                g.avatarUpdatedAt = now()
                ok(obj("ok" to true, "updated_at" to g.avatarUpdatedAt))
            }
            p.size == 4 && p[3] == "avatar" && m == "GET" -> {
                val avatar = g.avatar ?: return fail(404, "no avatar")
                ok(obj("avatar_base64" to avatar, "mime_type" to mimeOf(avatar), "updated_at" to g.avatarUpdatedAt))
            }
            p.size == 4 && p[3] == "avatar" && m == "DELETE" -> { g.avatar = null; g.avatarUpdatedAt = now(); ok() }
            else -> fail(404, "no such endpoint")
        }
    }

    private fun mimeOf(dataUri: String) = dataUri.removePrefix("data:").substringBefore(';').ifEmpty { "image/jpeg" }

    private fun avatar(id: String): Reply {
        val avatar = s.users[id]?.avatar ?: return fail(404, "no avatar")
        val bytes = Base64.getMimeDecoder().decode(avatar.substringAfter("base64,"))
        return Reply(200, null, bytes, mimeOf(avatar))
    }

    /** TURN REST credentials: username "<expiry>:<user>", password HMAC-SHA1 of it under a per-run secret. */
    private fun turn(me: User): Reply {
        val username = "${Instant.now().epochSecond + TURN_TTL}:${me.id}"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(s.turnSecret.toByteArray(), "HmacSHA1")) }
        val credential = Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray()))
        return ok(obj("username" to username, "credential" to credential, "ttl" to TURN_TTL,
            "urls" to listOf("turn:127.0.0.1:3478?transport=udp", "turn:127.0.0.1:3478?transport=tcp")))
    }

    private fun deleteAccount(me: User, r: Request): Reply {
        val token = r.headers["x-delete-confirm"]
        if (token == null || token != me.deleteToken || Instant.now().isAfter(me.deleteTokenExpires)) return fail(403, "bad confirm token")
        val notify = s.related(me)
        me.deleted = true
        s.byToken.remove(me.token)
        notify.forEach { s.push(it.id, obj("type" to "user_deleted", "user_id" to me.id)) }
        return ok()
    }

    private fun drops(r: Request, p: List<String>): Reply {
        val m = r.method
        if (p.size == 3 && p[2] == "create" && m == "POST") {
            val id = r.body.str("box_id") ?: return fail(400, "missing box_id")
            if (id in s.drops) return fail(409, "box exists")
            val box = DropBox(id, s.randomHex(16), r.body.str("invite_policy") ?: "creator_only")
            s.drops[id] = box
            return ok(obj("box_id" to id, "delete_token" to box.deleteToken, "invite_policy" to box.policy))
        }
        val box = p.getOrNull(2)?.let { s.drops[it] } ?: return fail(404, "no such box")
        val tokenOk = r.headers["x-delete-token"] == box.deleteToken
        return when {
            p.size == 3 && m == "POST" -> {
                box.messages += (r.body.str("payload") ?: return fail(400, "missing payload")) to s.nextDropInstant()
                ok()
            }
            p.size == 3 && m == "GET" -> {
                val since = r.query["since"]?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: Instant.EPOCH
                ok(obj("messages" to box.messages.filter { it.second.isAfter(since) }.map { obj("payload" to it.first, "created_at" to it.second.toString()) }))
            }
            p.size == 3 && m == "DELETE" -> if (tokenOk) { s.drops.remove(box.id); ok() } else fail(403, "bad delete token")
            p.size == 4 && p[3] == "policy" && m == "GET" -> ok(obj("invite_policy" to box.policy, "ok" to true))
            p.size == 4 && p[3] == "policy" && m == "PUT" -> {
                if (!tokenOk) return fail(403, "bad delete token")
                box.policy = r.body.str("invite_policy") ?: return fail(400, "missing invite_policy")
                ok(obj("invite_policy" to box.policy, "ok" to true))
            }
            else -> fail(404, "no such endpoint")
        }
    }

    companion object {
        const val REPLENISH_BELOW = 10
        const val TURN_TTL = 86400
    }
}

fun log(line: String) = println("${Instant.now()} $line")
