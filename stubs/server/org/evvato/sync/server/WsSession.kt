// Stand-in for the messaging server: one WebSocket connection, its auth and every frame the client sends.
package org.evvato.sync.server

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import fi.iki.elonen.NanoWSD.WebSocketFrame
import java.io.IOException
import java.nio.ByteBuffer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

class WsSession(handshake: NanoHTTPD.IHTTPSession, private val s: State) : NanoWSD.WebSocket(handshake) {

    /** Set by a good auth frame; cleared when a newer login of the same user takes over. */
    var userId: String? = null

    fun sendJson(frame: JsonObject): Boolean = try {
        send(frame.toString())
        true
    } catch (e: IOException) {
        false
    }

    override fun onOpen() {}

    override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
        synchronized(s) {
            val u = userId?.let { s.users[it] } ?: return
            log("WS ${u.id.take(8)} closed")
            if (u.socket !== this) return
            u.socket = null
            if (u.online) s.setPresence(u, false)
        }
    }

    override fun onPong(frame: WebSocketFrame?) {}

    override fun onException(e: IOException) {
        log("WS ${userId?.take(8)} dropped: $e")
    }

    override fun onMessage(frame: WebSocketFrame) {
        val text = when (frame.opCode) {
            WebSocketFrame.OpCode.Text -> frame.textPayload
            // Binary frames are [4-byte big-endian length][UTF-8 JSON]; anything else (noise) is dropped.
            WebSocketFrame.OpCode.Binary -> {
                val bytes = frame.binaryPayload
                val len = if (bytes.size >= 4) ByteBuffer.wrap(bytes).int else -1
                if (len <= 0 || len > bytes.size - 4) return
                String(bytes, 4, len, Charsets.UTF_8)
            }
            else -> return
        }
        val msg = runCatching { Json.parseToJsonElement(text.trimEnd('\u0000')) as? JsonObject }.getOrNull() ?: return
        synchronized(s) { handle(msg) }
    }

    private fun handle(msg: JsonObject) {
        val type = msg.str("type") ?: return
        if (type == "ping") {
            sendJson(obj("type" to "pong"))
            return
        }
        if (type == "pong") return
        if (type == "auth") return auth(msg.str("token"))
        val me = userId?.let { s.users[it] } ?: run {
            sendJson(obj("type" to "error", "message" to "Not authenticated"))
            return
        }
        log("WS ${me.id.take(8)} $type")
        val to = msg.str("to")
        when (type) {
            "message" -> {
                val payload = msg.str("payload")
                if (to == null || payload == null) return
                val m = DirectMessage(s.nextId(), me.id, to, payload, now(), msg.str("client_msg_id"))
                s.direct[m.id] = m
                s.push(to, s.messageFrame(m))
                sendJson(obj("type" to "sent", "message_id" to m.id, "to" to to, "timestamp" to m.createdAt, "client_msg_id" to m.clientMsgId))
            }
            "group_msg" -> {
                val g = msg.str("group_id")?.let { s.groups[it] }?.takeIf { me.id in it.members } ?: run {
                    sendJson(obj("type" to "error", "message" to "Not a member of the group"))
                    return
                }
                val payload = msg.str("payload") ?: return
                val m = GroupMessage(s.nextId(), g.id, me.id, payload, now(), (g.members.keys - me.id).toMutableSet())
                if (m.pending.isNotEmpty()) s.groupMessages[m.id] = m
                m.pending.forEach { s.push(it, s.groupMessageFrame(m)) }
                sendJson(obj("type" to "group_sent", "message_id" to m.id, "group_id" to g.id, "timestamp" to m.createdAt, "client_msg_id" to msg.str("client_msg_id")))
            }
            "delivery_ack" -> s.ackDirect(me.id, msg.str("message_id")?.toLongOrNull())
            "group_delivery_ack" -> s.ackGroup(me.id, msg.str("message_id")?.toLongOrNull())
            "read_receipt" -> to?.let { s.push(it, obj("type" to "read", "from" to me.id, "last_read" to msg.str("last_read"))) }
            // The client names the original sender, whom the receipt is for, under "from".
            "group_read_receipt" -> msg.str("from")?.let {
                s.push(it, obj("type" to "group_read", "from" to me.id, "group_id" to msg.str("group_id"), "last_read" to msg.str("last_read")))
            }
            "typing" -> to?.let { s.push(it, obj("type" to "typing", "from" to me.id)) }
            "reaction" -> to?.let {
                s.push(it, obj("type" to "reaction", "from" to me.id, "message_id" to msg.str("message_id"), "emoji" to msg.str("emoji"), "action" to msg.str("action")))
            }
            "group_reaction" -> toOtherMembers(me, msg.str("group_id"), obj(
                "type" to "group_reaction", "message_id" to msg.str("message_id"), "group_id" to msg.str("group_id"),
                "from" to me.id, "emoji" to msg.str("emoji"), "action" to msg.str("action"),
            ))
            "avatar_update" -> {
                me.avatar = msg.str("avatar") ?: return
                s.related(me).forEach { s.push(it.id, obj("type" to "avatar_update", "from" to me.id, "avatar" to me.avatar)) }
            }
            "group_avatar_update" -> toOtherMembers(me, msg.str("groupId"), obj("type" to "group_avatar_update", "groupId" to msg.str("groupId"), "avatar" to msg.str("avatar")))
            "contact_link_notify" -> to?.let {
                s.link(me.id, it)
                s.push(it, obj("type" to "contact_linked_by", "from" to me.id, "sender_inbox_queue_id" to me.inboxQueueId))
            }
            "queue_id_exchange" -> {
                val queue = msg.str("my_inbox_queue_id") ?: return
                s.queueOwner[queue] = me.id
                me.inboxQueueId = queue
                to?.let { s.push(it, obj("type" to "peer_queue_id", "from" to me.id, "queue_id" to queue)) }
            }
            "presence_update" -> s.setPresence(me, (msg["active"] as? JsonPrimitive)?.booleanOrNull == true)
            "call_signal" -> to?.let { s.push(it, obj("type" to "call_signal", "from" to me.id, "payload" to msg.str("payload"))) }
            "call_hangup" -> to?.let { s.push(it, obj("type" to "call_hangup", "from" to me.id)) }
            "relay_push" -> {
                val queue = msg.str("to_queue_id")
                val blobId = msg.str("blob_id")
                val blob = msg.str("blob")
                if (queue == null || blobId == null || blob == null) {
                    sendJson(obj("type" to "relay_push_ack", "blob_id" to blobId, "ok" to false, "error" to "to_queue_id, blob_id and blob are needed"))
                } else {
                    s.relay.getOrPut(queue) { LinkedHashMap() }[blobId] = blob
                    sendJson(obj("type" to "relay_push_ack", "blob_id" to blobId, "ok" to true))
                }
            }
            // Blobs come from the queues this user owns; from_queue_id names that (destination) queue.
            "relay_pull_req" -> sendJson(obj("type" to "relay_pull_res", "blobs" to ownQueues(me).flatMap { q ->
                s.relay[q].orEmpty().map { (id, blob) -> obj("blob_id" to id, "blob" to blob, "from_queue_id" to q) }
            }))
            "relay_ack" -> {
                val ids = (msg["blob_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
                ownQueues(me).forEach { q -> s.relay[q]?.keys?.removeAll(ids.toSet()) }
            }
            "telemetry_event" -> {}
        }
    }

    private fun ownQueues(me: User) = s.queueOwner.filterValues { it == me.id }.keys

    private fun toOtherMembers(me: User, groupId: String?, frame: JsonObject) {
        val g = groupId?.let { s.groups[it] }?.takeIf { me.id in it.members } ?: return
        g.members.keys.filter { it != me.id }.forEach { s.push(it, frame) }
    }

    /** First frame {"type":"auth","token":...}; a second login of the same user displaces the older socket. */
    private fun auth(token: String?) {
        val u = token?.let { s.byToken[it] }
        if (u == null) {
            log("WS auth refused")
            sendJson(obj("type" to "error", "message" to "Invalid token"))
            runCatching { close(WebSocketFrame.CloseCode.PolicyViolation, "Invalid token", false) }
            return
        }
        log("WS ${u.id.take(8)} auth")
        val old = u.socket
        if (old != null && old !== this) {
            old.userId = null
            old.sendJson(obj("type" to "error", "message" to "Connected from another location"))
            runCatching { old.close(WebSocketFrame.CloseCode.NormalClosure, "Connected from another location", false) }
        }
        userId = u.id
        u.socket = this
        sendJson(obj("type" to "auth_ok", "user_id" to u.id))
        s.related(u).filter { it.online }.forEach { sendJson(obj("type" to "presence", "user_id" to it.id, "status" to "online")) }
        // Whatever is still queued goes out again; the client drops ids it already has.
        s.direct.values.filter { it.to == u.id }.forEach { sendJson(s.messageFrame(it)) }
        s.groupMessages.values.filter { u.id in it.pending }.forEach { sendJson(s.groupMessageFrame(it)) }
    }
}
