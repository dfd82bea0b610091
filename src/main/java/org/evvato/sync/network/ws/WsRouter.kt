/*
 * Turns raw WebSocket frames into typed WsEvent values and publishes them to subscribers. Binary
 * frames are unwrapped into JSON text and go through the same path as text frames. Relay
 * acknowledgement and pull frames are also copied to a replaying JsonObject flow. Direct and group
 * messages are checked against a locked LRU of seen keys before they reach the events flow.
 * Callbacks must be bound before frames arrive, or auth, pong replies and session-stolen handling
 * are silently skipped.
 */
package org.evvato.sync.network.ws

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import org.evvato.sync.BuildConfig
import org.evvato.sync.telemetry.NetworkEvent
import org.evvato.sync.telemetry.NetworkObserver

@Singleton
class WsRouter @Inject constructor(
    private val networkObserver: NetworkObserver
) {

    /**
     * Hooks into the connection owner: sendRaw answers server pings, and isRotating is consulted
     * only when the server reports a login from another location.
     */
    interface Callbacks {
        fun isRotating(): Boolean
        fun onAuthOk()
        fun onSessionStolen()
        fun onIncomingFrame()
        fun sendRaw(text: String): Boolean
    }

    /**
     * There is no replay, so events emitted while nobody collects are lost. The 64-slot extra
     * buffer uses the default suspend policy, so tryEmit returns false once a slow collector lets
     * it fill.
     */
    private val _events = MutableSharedFlow<WsEvent>(replay = 0, extraBufferCapacity = 64)
    val events: SharedFlow<WsEvent> = _events.asSharedFlow()

    /**
     * Late subscribers receive up to the last 64 relay frames. DROP_OLDEST means tryEmit never
     * fails here; the oldest frame is discarded instead.
     */
    private val _relayFrames = MutableSharedFlow<JsonObject>(
        replay = 64,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val relayFrames: SharedFlow<JsonObject> = _relayFrames.asSharedFlow()

    /**
     * Used only to reparse relay frame text into a kotlinx JsonObject; lenient mode accepts input
     * that strict JSON would reject.
     */
    private val relayJson = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Volatile so a bind made on one thread is seen by the thread delivering frames.
     */
    @Volatile
    private var callbacks: Callbacks? = null

    /**
     * Replaces any earlier binding; there is no unbind.
     */
    fun bind(callbacks: Callbacks) {
        this.callbacks = callbacks
    }

    private val processedIdCacheLock = Any()
    // Access-ordered LRU of already delivered message keys, used to drop duplicates.
    private val processedIdCache = object : LinkedHashMap<String, Unit>(512, 0.75f, true) {
        // Runs after each insertion, so the map never holds more than 2048 keys. A duplicate that
        // arrives after 2048 newer keys is no longer recognised and passes through.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>?): Boolean {
            return size > 2048
        }
    }
    /**
     * Returns true only the first time a key is seen. Check and insert happen under one lock, so
     * when two threads race with the same key exactly one gets true.
     */
    private fun markSeen(key: String): Boolean {
        synchronized(processedIdCacheLock) {
            if (processedIdCache.containsKey(key)) return false
            processedIdCache[key] = Unit
            return true
        }
    }

    /**
     * Every failure in parsing or mapping is caught at the bottom of this method and logged, so a
     * bad frame never propagates to the socket reader.
     */
    fun handleTextMessage(text: String) {
        try {
            // Called before any parsing, so malformed frames still count as incoming traffic.
            callbacks?.onIncomingFrame()
            val cleanText = text.trimEnd('\u0000') 
            val msg = JSONObject(cleanText)

            val msgType = msg.optString("type")
            // Relay frames are parsed a second time for the relay flow. They then still go through
            // parseEvent, which has no case for them, so they end as an unknown event there.
            if (msgType == "relay_push_ack" || msgType == "relay_pull_res") {
                try {
                    val parsed = relayJson.parseToJsonElement(cleanText)
                    if (parsed is kotlinx.serialization.json.JsonObject) {
                        _relayFrames.tryEmit(parsed)
                    }
                } catch (e: Exception) {
                    android.util.Log.w("WsRouter", "relay frame parse failed: ${e.message}")
                }
            }

            // A null result covers control frames handled inside parseEvent (ping, pong, error),
            // unknown types and incomplete edit, presence or expiry frames.
            val event = parseEvent(msg) ?: run {
                return
            }

            // onAuthOk runs before AuthOk is published, so the connection owner reacts ahead of
            // any collector.
            if (event is WsEvent.AuthOk) {
                callbacks?.onAuthOk()
            }

            // Prefixes keep the two id spaces apart: id 42 gives "msg:42" for a direct message and
            // "gmsg:42" for a group message.
            val dedupKey: String? = when (event) {
                is WsEvent.IncomingMessage -> "msg:${event.id}"
                is WsEvent.GroupMessage    -> "gmsg:${event.id}"
                else                       -> null
            }
            // Only direct and group messages are deduplicated; every other event type is published
            // each time it arrives.
            if (dedupKey != null && !markSeen(dedupKey)) {
                if (BuildConfig.DEBUG) android.util.Log.d("WsRouter", "Dropping duplicate event $dedupKey")
                return
            }

            if (!_events.tryEmit(event)) {
                android.util.Log.w("WsRouter", "events buffer overflow — dropping ${event::class.simpleName}")
            }
        } catch (e: Exception) {
            android.util.Log.w("WsRouter", "Parse error: ${e.message}")
        }
    }

    // Binary frame: 4-byte big-endian JSON length, followed by the UTF-8 JSON text.
    fun handleBinaryMessage(bytes: okio.ByteString) {
        // A frame too short to hold the length prefix is ignored.
        if (bytes.size < 4) return
        val buf = java.nio.ByteBuffer.wrap(bytes.toByteArray()).order(java.nio.ByteOrder.BIG_ENDIAN)
        // Read as a signed int, so a prefix with the high bit set is negative and is rejected on
        // the next line.
        val jsonLen = buf.int
        // The length must fit in the remaining bytes. For a 10-byte frame, a prefix of 6 is
        // accepted and a prefix of 7 is rejected; bytes past the declared length are ignored.
        if (jsonLen <= 0 || jsonLen > bytes.size - 4) return
        val jsonBytes = ByteArray(jsonLen)
        buf.get(jsonBytes)
        handleTextMessage(String(jsonBytes, Charsets.UTF_8))
    }

    /**
     * Publishes locally built events. It skips onIncomingFrame, deduplication and the auth hook.
     */
    fun emit(event: WsEvent) {
        if (!_events.tryEmit(event)) {
            android.util.Log.w("WsRouter", "events buffer overflow — dropping synthetic ${event::class.simpleName}")
        }
    }

    /**
     * Accepts an id sent as a string or a number. "123" and 123 both give 123; a missing or
     * non-numeric value falls through to optLong, which gives 0 when the key is absent.
     */
    private fun JSONObject.idAsLong(key: String): Long =
        optString(key).toLongOrNull() ?: optLong(key)

    /**
     * Required fields are read with getString and throw when absent. Optional string fields use
     * optString, with empty values turned into null or a fallback key.
     */
    private fun parseEvent(msg: JSONObject): WsEvent? = when (msg.optString("type")) {

        "auth_ok" -> WsEvent.AuthOk

        "message" -> WsEvent.IncomingMessage(
            id        = msg.idAsLong("id"),
            from      = msg.getString("from"),
            payload   = msg.getString("payload"),
            timestamp = msg.getString("timestamp")
        )

        "sent" -> WsEvent.MessageSent(
            messageId   = msg.idAsLong("message_id"),
            clientMsgId = msg.optString("client_msg_id").takeIf { it.isNotEmpty() },
            to          = msg.getString("to"),
            timestamp   = msg.getString("timestamp")
        )

        "edit_message_ack" -> {
            // A missing "ok" counts as a rejection.
            val ok = msg.optBoolean("ok", false)
            // The acknowledgement is keyed by client_msg_id when present, otherwise by message_id.
            val cid = msg.optString("client_msg_id").ifEmpty { msg.optString("message_id") }
            if (cid.isEmpty()) {
                android.util.Log.w("WsRouter", "edit_message_ack: missing client_msg_id/message_id")
                null
            } else {
                WsEvent.EditMessageAck(
                    clientMsgId = cid,
                    accepted = ok,
                    reason = msg.optString("error").takeIf { it.isNotEmpty() }
                )
            }
        }

        "edit_message" -> WsEvent.MessageEdited(
            messageId = msg.getString("message_id"),
            from = msg.getString("from"),
            text = msg.getString("payload"),
            editedAt = msg.optString("edited_at").ifEmpty {
                // Fallback: if edited_at is numeric, read it as long.
                val v = msg.optLong("edited_at")
                // optString already returns a number in string form, so this branch is reached
                // only when edited_at is absent or empty; optLong then gives 0 and editedAt ends
                // up "".
                if (v != 0L) v.toString() else ""
            }
        )

        "delivered" -> WsEvent.MessageDelivered(
            messageId   = msg.idAsLong("message_id"),
            to          = msg.getString("to")
        )

        "read" -> WsEvent.MessagesRead(
            from     = msg.getString("from"),
            lastRead = msg.getString("last_read")
        )

        "delete_message" -> WsEvent.MessageDeleted(
            messageId = msg.getString("message_id"),
            from      = msg.getString("from"),
            chatId    = null
        )

        "presence" -> {
            // Both snake_case and camelCase keys are accepted; if neither is present, uid is an
            // empty string rather than an error.
            val uid = msg.optString("user_id").ifEmpty { msg.optString("userId") }
            // Any status other than online or offline yields no event.
            when (msg.optString("status")) {
                "online"  -> WsEvent.UserOnline(uid)
                "offline" -> {
                    // Telemetry is recorded before the event is built, and only for offline
                    // presence.
                    recordPresenceOffline()
                    val lastSeen = msg.optString("last_seen").ifEmpty { msg.optString("lastSeen") }
                    WsEvent.UserOffline(uid, lastSeen.takeIf { it.isNotEmpty() })
                }
                else      -> null
            }
        }

        "new_contact" -> WsEvent.NewContact(
            userId = msg.getString("user_id"),
            nickname = msg.getString("nickname"),
            senderInboxQueueId = msg.optString("sender_inbox_queue_id").takeIf { it.isNotEmpty() }
        )
        "contact_linked_by" -> WsEvent.ContactLinkedBy(
            from = msg.getString("from"),
            senderInboxQueueId = msg.optString("sender_inbox_queue_id").takeIf { it.isNotEmpty() }
        )
        "user_deleted"    -> WsEvent.UserDeleted(msg.getString("user_id"))
        "nickname_update" -> WsEvent.NicknameUpdate(
            userId = msg.optString("user_id").ifEmpty { msg.getString("from") },
            nickname = msg.getString("nickname")
        )
        "avatar_update"   -> WsEvent.AvatarUpdate(
            from = msg.getString("from"),
            avatar = msg.getString("avatar")
        )
        "typing"          -> WsEvent.Typing(
            from = msg.getString("from"),
            chatId = msg.optString("chatId").takeIf { it.isNotEmpty() }
        )
        "reaction" -> WsEvent.Reaction(
            messageId = msg.getString("message_id"),
            from = msg.getString("from"),
            emoji = msg.getString("emoji"),
            action = msg.getString("action")
        )

        "key_changed" -> WsEvent.KeyChanged(
            userId = msg.getString("user_id"),
            ts     = msg.optString("ts").toLongOrNull() ?: msg.optLong("ts").takeIf { it != 0L }
        )

        "peer_queue_id" -> WsEvent.PeerQueueId(
            from    = msg.getString("from"),
            queueId = msg.getString("queue_id")
        )

        "call_offer" -> WsEvent.CallOffer(
            from    = msg.getString("from"),
            sdp     = msg.getString("sdp"),
            isVideo = msg.optBoolean("isVideo", false)
        )
        "call_answer"  -> WsEvent.CallAnswer(from = msg.getString("from"), sdp = msg.getString("sdp"))
        "call_ice"     -> WsEvent.CallIce(from = msg.getString("from"), candidate = msg.getString("candidate"))
        "call_hangup"  -> WsEvent.CallHangup(from = msg.getString("from"))
        "call_camera"  -> WsEvent.CallCamera(from = msg.getString("from"), on = msg.optBoolean("on", true))
        "call_signal"  -> WsEvent.CallSignal(msg.getString("from"), msg.getString("payload"))
        "call_dismiss" -> WsEvent.CallDismiss(msg.getString("from"))

        "group_msg" -> WsEvent.GroupMessage(
            id           = msg.idAsLong("id"),
            groupId      = msg.getString("group_id"),
            from         = msg.getString("from"),
            fromNickname = msg.getString("from_nickname"),
            payload      = msg.getString("payload"),
            timestamp    = msg.getString("timestamp")
        )

        "group_reaction" -> WsEvent.GroupReaction(
            messageId = msg.getString("message_id"),
            groupId   = msg.getString("group_id"),
            from      = msg.getString("from"),
            emoji     = msg.getString("emoji"),
            action    = msg.getString("action")
        )

        "group_avatar_updated" -> WsEvent.GroupAvatarUpdated(
            groupId   = msg.getString("group_id"),
            updatedAt = msg.optString("updated_at").takeIf { it.isNotEmpty() }
        )

        "group_avatar_update" -> WsEvent.GroupAvatarUpdate(
            groupId = msg.getString("groupId"),
            avatar  = msg.getString("avatar")
        )

        "group_delete_message" -> WsEvent.GroupMessageDeleted(
            messageId = msg.getString("message_id"),
            groupId   = msg.getString("group_id"),
            from      = msg.getString("from")
        )

        "group_read" -> WsEvent.GroupRead(
            from      = msg.getString("from"),
            groupId   = msg.getString("group_id"),
            lastRead  = msg.getString("last_read")
        )

        "group_sent" -> WsEvent.GroupMessageSent(
            messageId   = msg.idAsLong("message_id"),
            clientMsgId = msg.optString("client_msg_id").takeIf { it.isNotEmpty() },
            groupId     = msg.getString("group_id"),
            timestamp   = msg.getString("timestamp")
        )

        "group_delivered" -> WsEvent.GroupDelivered(
            groupId = msg.getString("group_id"),
            messageId = msg.idAsLong("message_id"),
            deliveredToUserId = msg.optString("to").ifEmpty { msg.optString("delivered_to_user_id") },
            ts      = msg.optString("ts").toLongOrNull() ?: msg.optLong("ts").takeIf { it != 0L }
        )

        "group_update" -> {
            // getString here makes action mandatory; every other group_update field is optional.
            val action = msg.getString("action")
            val groupObj = msg.optJSONObject("group")
            val memberObj = msg.optJSONObject("member")
            // The actor is the first non-empty value among addedBy, removedBy, renamedBy, the
            // nested group's createdBy and actor_user_id.
            val actorUserId = msg.optString("addedBy").takeIf { it.isNotEmpty() }
                ?: msg.optString("removedBy").takeIf { it.isNotEmpty() }
                ?: msg.optString("renamedBy").takeIf { it.isNotEmpty() }
                ?: groupObj?.optString("createdBy")?.takeIf { it.isNotEmpty() }
                ?: msg.optString("actor_user_id").takeIf { it.isNotEmpty() }
            // groupId prefers the nested group's id over the top-level groupId. changeType falls
            // back to action when change_type is absent.
            WsEvent.GroupUpdate(
                action = action,
                groupId = groupObj?.optString("id")?.takeIf { it.isNotEmpty() } ?: msg.optString("groupId").takeIf { it.isNotEmpty() },
                groupName = groupObj?.optString("name")?.takeIf { it.isNotEmpty() } ?: msg.optString("groupName").takeIf { it.isNotEmpty() }
                    ?: msg.optString("name").takeIf { it.isNotEmpty() },
                memberId       = memberObj?.optString("userId")?.takeIf { it.isNotEmpty() },
                memberNickname = memberObj?.optString("nickname")?.takeIf { it.isNotEmpty() },
                changeType     = msg.optString("change_type").takeIf { it.isNotEmpty() } ?: action,
                actorUserId    = actorUserId
            )
        }

        "message_expired" -> {
            val msgId = msg.optString("message_id", "")
            val clientMsgId = msg.optString("client_msg_id", "").takeIf { it.isNotEmpty() }
            // Without a message_id the expiry notice is dropped.
            if (msgId.isNotEmpty()) WsEvent.MessageExpired(messageId = msgId, clientMsgId = clientMsgId) else null
        }

        "ping" -> {
            // The pong is sent straight back through the bound sender, and its result is ignored.
            // If no callbacks are bound, no reply is sent.
            callbacks?.sendRaw(JSONObject().put("type", "pong").toString())
            null
        }
        "pong" -> null

        "error" -> {
            // Error frames never become events; they are only logged and may trigger the
            // session-stolen hook.
            val errMsg = msg.optString("message")
            // Never reconnect for this specific error to prevent fighting with new socket
            android.util.Log.w("WsRouter", "Server error: $errMsg")
            // Matching is a case-insensitive substring test on the server's message text.
            if (errMsg.contains("another location", ignoreCase = true) || errMsg.contains("Connected from another", ignoreCase = true)) {
                // With no callbacks bound this is false, and onSessionStolen is skipped as well
                // because the call is null-safe.
                val rotating = callbacks?.isRotating() == true
                if (rotating) {
                    android.util.Log.w("WsRouter", "Received 'Connected from another location' during session rotation -- this is our own overlap kicking the old socket, IGNORING.")
                } else {
                    android.util.Log.w("WsRouter", "Session stolen by another device, halting reconnect loop")
                    callbacks?.onSessionStolen()
                }
            }
            null
        }

        else -> {
            // Relay ack and pull frames also end here, after they were already emitted on the
            // relay flow.
            android.util.Log.d("WsRouter", "Unknown event: ${msg.optString("type")}")
            null
        }
    }

    /**
     * Exceptions from the telemetry observer are swallowed so that a recording failure cannot drop
     * the presence event.
     */
    private fun recordPresenceOffline() {
        try {
            networkObserver.record(NetworkEvent(eventType = "presence_observed", outcome = "peer_offline"))
        } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "WsRouter"
    }
}
