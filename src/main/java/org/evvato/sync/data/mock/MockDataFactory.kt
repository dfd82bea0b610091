/*
 * Builds fixed sample data for the app's data layer: contacts, one-to-one conversations, groups
 * with their members and messages, and invites. All of it sits in a singleton that refuses to
 * initialise outside debug builds. Each message list reads the clock once into a base, then places
 * every row at a fixed minute offset after it, so every call returns fresh objects with the same
 * spacing. The private helpers msg() and gmsg() cover the common rows, and rows with extra fields
 * call the constructors directly. Ids, nicknames and online flags are repeated as literals
 * throughout, so they must be kept in step with contactData by hand.
 */
package org.evvato.sync.data.mock

import org.evvato.sync.BuildConfig
import org.evvato.sync.data.model.Attachment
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
 * The fields are read-only vals and no function caches its result, so each call builds brand-new
 * lists and nothing is shared between callers.
 */
object MockDataFactory {

    /**
     * A const val is inlined at compile time, so reading SELF_USER_ID or SELF_NICKNAME from other
     * code does not initialise the object or run the debug check. This id is not in contactData,
     * so avatarFor() would return null for it, and the self rows in the member lists pass no
     * avatarUri.
     */
    const val SELF_USER_ID = "self-user-id-001"
    /**
     * This nickname is copied into every self-authored group message and into the reply quote on
     * msg-a07, so renaming it here renames it everywhere.
     */
    const val SELF_NICKNAME = "phantom_dev"

    /**
     * Each row holds (userId, nickname, avatar URL). The list order sets the index that contacts()
     * uses to derive presence.
     */
    private val contactData = listOf(
        Triple("user-alice-001", "alice_frost", "https://i.pravatar.cc/150?img=1"),
        Triple("user-bob-002", "bob_cipher", "https://i.pravatar.cc/150?img=3"),
        Triple("user-carol-003", "carol_onion", "https://i.pravatar.cc/150?img=5"),
        Triple("user-david-004", "david_tunnel", "https://i.pravatar.cc/150?img=7"),
        Triple("user-eve-005", "eve_shadow", "https://i.pravatar.cc/150?img=9"),
        Triple("user-frank-006", "frank_relay", "https://i.pravatar.cc/150?img=11"),
        Triple("user-grace-007", "grace_noise", "https://i.pravatar.cc/150?img=13")
    )

    /**
     * Property initialisers and init blocks run in declaration order, so contactData is already
     * built when this runs. In a release build, the first access to a non-const member fails
     * inside class initialisation. The JVM wraps the IllegalStateException from check() in
     * ExceptionInInitializerError, and later accesses fail with NoClassDefFoundError.
     */
    init {
        check(BuildConfig.DEBUG) { "MockDataFactory must not be used in release builds" }
    }

    /**
     * Derived from list position. Indices 0, 3 and 6 are online with a null lastSeen. The others
     * were last seen i hours ago, e.g. i = 1 gives now() - 3,600,000 ms (1 hour) and i = 5 gives 5
     * hours.
     */
    fun contacts(): List<Contact> = contactData.mapIndexed { i, (id, nick, avatar) ->
        Contact(
            userId = id,
            nickname = nick,
            isOnline = i % 3 == 0,
            lastSeen = if (i % 3 != 0) now() - i * 3600_000L else null,
            avatarUri = avatar
        )
    }

    /**
     * Returns the history with the first contactData row as 21 rows in ascending timestamp order.
     * It mixes plain text, document, image and voice attachments, a reply, a timed row, reactions
     * and a forwarded row. Statuses run READ, DELIVERED, SENT and finally SENDING.
     */
    fun messagesForAlice(): List<Message> = buildList {
        val c = "user-alice-001"
        val s = SELF_USER_ID
        // The base is one hour before the call. The largest offset is 26 minutes (msg-a20), so the
        // newest row is 34 minutes old and no row lands in the future. Keep any new offset below
        // 60 minutes to preserve that.
        val base = now() - 3_600_000L

        // msg() stores its first id argument as from and its second as to. Keep that
        // argument order when adding rows.
        add(msg("msg-a01", c, s, "Hey, are you on yet?", base, MessageStatus.READ))
        add(msg("msg-a02", s, c, "Just connected. Signal handshake complete.", base + 1 * 60_000L, MessageStatus.READ))
        add(msg("msg-a03", c, s, "Perfect. Did you see the relay status?", base + 2 * 60_000L, MessageStatus.READ))
        add(msg("msg-a04", s, c, "Yes, all green. Bridge is active.", base + 3 * 60_000L, MessageStatus.DELIVERED))
        // Rows with an attachment still go through msg(), because attachment is its one optional
        // parameter. Only rows that need reply, timer, reaction, edit or forward fields fall back
        // to the Message constructor.
        add(msg(
            "msg-a05", c, s, "Check this doc", base + 5 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Document("application/pdf", "relay-config.pdf", 245_760L, "file:///mock/doc.pdf")
        ))
        add(msg("msg-a06", s, c, "Got it, thanks", base + 6 * 60_000L, MessageStatus.DELIVERED))
        // Rows that need fields msg() does not take are built with the Message constructor. There
        // from and to are given by name, not by position.
        add(Message(
            id = "msg-a07", from = c, to = s,
            text = "Make sure you update your keys", timestamp = base + 7 * 60_000L,
            status = MessageStatus.READ,
            replyTo = ReplyTo("msg-a06", "Got it, thanks", s, SELF_NICKNAME)
        ))
        // Here from is the self id and to is the contact. This mirrors the positional
        // order of the msg() rows.
        add(Message(
            id = "msg-a08", from = s, to = c,
            text = "New credentials arriving soon", timestamp = base + 8 * 60_000L,
            status = MessageStatus.DELIVERED, ttl = EphemeralTtl.ONE_HOUR
        ))
        // Each reactions entry maps a reaction key to the ids of the users who reacted. Here one
        // key holds just the self id.
        add(Message(
            id = "msg-a09", from = c, to = s,
            text = "All nodes synchronized", timestamp = base + 9 * 60_000L,
            status = MessageStatus.READ,
            reactions = mapOf("thumbs_up" to listOf(s))
        ))
        // Image, voice and some document rows pass an empty string rather than null as text. The
        // message content is carried entirely by the attachment.
        add(msg(
            "msg-a10", c, s, "", base + 10 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Image("image/jpeg", "relay-dashboard.jpg", "https://picsum.photos/id/1/800/450", 800, 450)
        ))
        // This row is placed 30 seconds after msg-a10 (base + 630,000 ms), so it sorts between
        // msg-a10 and msg-a11. The suffix on its id lets the later ids stay unchanged.
        add(msg(
            "msg-a10b", s, c, "", base + 10 * 60_000L + 30_000L, MessageStatus.DELIVERED,
            attachment = Attachment.Image("image/jpeg", "my-dashboard.jpg", "https://picsum.photos/id/48/800/530", 800, 530)
        ))
        add(msg("msg-a11", s, c, "Nice, everything looks stable", base + 11 * 60_000L, MessageStatus.DELIVERED))
        add(msg("msg-a12", c, s, "Running 72h stress test now", base + 12 * 60_000L, MessageStatus.READ))
        add(msg("msg-a13", s, c, "I'll monitor from my end", base + 13 * 60_000L, MessageStatus.DELIVERED))
        // The voice attachment comes with an empty text, the same as the image rows above.
        add(msg(
            "msg-a14", c, s, "", base + 15 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Voice("audio/opus", 8, "file:///mock/alice_voice.opus")
        ))
        add(msg("msg-a15", s, c, "Got it. Will relay to the team.", base + 16 * 60_000L, MessageStatus.DELIVERED))
        // This is the only SENT row in this list. An outgoing attachment row can carry text as
        // well, unlike the empty-text image rows.
        add(msg(
            "msg-a16", s, c, "Updated config attached", base + 18 * 60_000L, MessageStatus.SENT,
            attachment = Attachment.Document("application/json", "bridge-config.json", 4096L, "file:///mock/bridge.json")
        ))
        // isForwarded has no msg() parameter, so a forwarded row must use the constructor. This
        // one is incoming because from is the contact.
        add(Message(
            id = "msg-a17", from = c, to = s,
            text = "Check what Bob sent in ops channel",
            timestamp = base + 20 * 60_000L, status = MessageStatus.READ,
            isForwarded = true
        ))
        add(msg("msg-a18", s, c, "Seen. Looks critical.", base + 21 * 60_000L, MessageStatus.DELIVERED))
        // Both values list user ids: "heart" holds one id and "thumbs_up" holds two, the self id
        // and the contact. So one key can list both participants.
        add(Message(
            id = "msg-a19", from = c, to = s,
            text = "Crisis averted. All relays back online.",
            timestamp = base + 25 * 60_000L, status = MessageStatus.READ,
            reactions = mapOf("heart" to listOf(s), "thumbs_up" to listOf(s, c))
        ))
        // This is the newest row and the only SENDING one. Appending a later row keeps the
        // ascending order only if its offset is above 26 minutes.
        add(msg("msg-a20", s, c, "Great work today", base + 26 * 60_000L, MessageStatus.SENDING))
    }

    /**
     * Returns the history with the second contact as 18 rows in ascending order. It passes
     * SELF_USER_ID directly instead of a local alias; the value is the same.
     */
    fun messagesForBob(): List<Message> = buildList {
        val c = "user-bob-002"
        // The base is two hours back (7,200,000 ms) and the last offset is 22 minutes, so the
        // newest row is 98 minutes old.
        val base = now() - 7_200_000L

        add(msg("msg-b01", c, SELF_USER_ID, "Yo", base, MessageStatus.READ))
        add(msg("msg-b02", SELF_USER_ID, c, "What's up?", base + 1 * 60_000L, MessageStatus.READ))
        // A Geo attachment takes two Double arguments and may carry text alongside it. msg-b13
        // repeats the form with slightly different values.
        add(msg(
            "msg-b03", c, SELF_USER_ID, "Sent you the location", base + 2 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Geo(48.8566, 2.3522)
        ))
        add(msg("msg-b04", SELF_USER_ID, c, "On my way", base + 3 * 60_000L, MessageStatus.SENT))
        add(msg(
            "msg-b05", c, SELF_USER_ID, "", base + 4 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Voice("audio/opus", 14, "file:///mock/voice.opus")
        ))
        // from is the self id, so this forwarded row is outgoing, unlike the incoming forwarded
        // row msg-a17.
        add(Message(
            id = "msg-b06", from = SELF_USER_ID, to = c,
            text = "Meeting point changed to north entrance",
            timestamp = base + 5 * 60_000L, status = MessageStatus.DELIVERED,
            isForwarded = true
        ))
        add(msg("msg-b07", c, SELF_USER_ID, "Copy that. ETA 15 min.", base + 6 * 60_000L, MessageStatus.READ))
        add(msg(
            "msg-b08", c, SELF_USER_ID, "", base + 8 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Image("image/png", "parking-map.png", "https://picsum.photos/id/111/800/600", 800, 600)
        ))
        add(msg("msg-b09", SELF_USER_ID, c, "I see it", base + 9 * 60_000L, MessageStatus.DELIVERED))
        add(msg("msg-b10", c, SELF_USER_ID, "Park at level B2", base + 10 * 60_000L, MessageStatus.READ))
        add(msg("msg-b11", SELF_USER_ID, c, "OK. Almost there", base + 12 * 60_000L, MessageStatus.DELIVERED))
        add(msg("msg-b12", c, SELF_USER_ID, "Take the service elevator", base + 13 * 60_000L, MessageStatus.READ))
        add(msg(
            "msg-b13", c, SELF_USER_ID, "Exact spot", base + 14 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Geo(48.8570, 2.3525)
        ))
        add(msg("msg-b14", SELF_USER_ID, c, "Found it. Coming up now.", base + 15 * 60_000L, MessageStatus.DELIVERED))
        // editedAt is one minute after the send time (base + 17 min against base + 16 min). That
        // keeps the edit after the send and before msg-b16 at base + 18 min.
        add(Message(
            id = "msg-b15", from = c, to = SELF_USER_ID,
            text = "Room 412, fourth floor", timestamp = base + 16 * 60_000L,
            status = MessageStatus.READ, editedAt = base + 17 * 60_000L
        ))
        add(msg("msg-b16", SELF_USER_ID, c, "In the elevator", base + 18 * 60_000L, MessageStatus.SENT))
        add(msg(
            "msg-b17", c, SELF_USER_ID, "Floor plan just in case", base + 19 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Document("application/pdf", "floorplan-4F.pdf", 1_024_000L, "file:///mock/floor.pdf")
        ))
        add(msg("msg-b18", SELF_USER_ID, c, "Arrived.", base + 22 * 60_000L, MessageStatus.DELIVERED))
    }

    /**
     * Returns the history with the third contact as 15 rows. It opens with an outgoing row, and
     * every status is READ except the final DELIVERED.
     */
    fun messagesForCarol(): List<Message> = buildList {
        val c = "user-carol-003"
        val s = SELF_USER_ID
        // The base is one day back (86,400,000 ms) and the last offset is 23 minutes, so this is
        // among the oldest direct conversations.
        val base = now() - 86_400_000L

        add(msg("msg-c01", s, c, "Key rotation complete", base, MessageStatus.READ))
        add(msg("msg-c02", c, s, "Confirmed on my end", base + 1 * 60_000L, MessageStatus.READ))
        add(msg(
            "msg-c03", c, s, "", base + 5 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Image("image/jpeg", "screenshot.jpg", "https://picsum.photos/id/180/540/960", 540, 960)
        ))
        add(msg("msg-c04", s, c, "Looks clean", base + 6 * 60_000L, MessageStatus.READ))
        add(msg("msg-c05", c, s, "Running cipher suite tests now", base + 8 * 60_000L, MessageStatus.READ))
        add(msg("msg-c06", s, c, "What about the X25519 curves?", base + 9 * 60_000L, MessageStatus.READ))
        add(msg("msg-c07", c, s, "All passing. 100% coverage on the crypto module.", base + 10 * 60_000L, MessageStatus.READ))
        add(msg(
            "msg-c08", c, s, "Test report", base + 12 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Document("text/plain", "test-results.log", 32_000L, "file:///mock/tests.log")
        ))
        add(msg("msg-c09", s, c, "Excellent work", base + 13 * 60_000L, MessageStatus.READ))
        add(msg(
            "msg-c10", c, s, "", base + 15 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Voice("audio/opus", 22, "file:///mock/carol_voice.opus")
        ))
        add(msg("msg-c11", s, c, "Agreed. Let's deploy tomorrow.", base + 16 * 60_000L, MessageStatus.READ))
        // The row carries a ten-minute timer but is timestamped about a day ago. The factory never
        // filters or expires rows, so it is returned like any other.
        add(Message(
            id = "msg-c12", from = c, to = s,
            text = "Backup codes: alpha-7, bravo-3, charlie-9",
            timestamp = base + 18 * 60_000L, status = MessageStatus.READ,
            ttl = EphemeralTtl.TEN_MINUTES
        ))
        // The text is empty. The row carries only burn-on-read flags, and burned is already true.
        add(Message(
            id = "msg-c13", from = s, to = c,
            text = "", timestamp = base + 20 * 60_000L, status = MessageStatus.READ,
            ttl = EphemeralTtl.TEN_MINUTES, burnOnRead = true, burned = true
        ))
        add(msg("msg-c14", c, s, "Understood. Wiping local copies.", base + 22 * 60_000L, MessageStatus.READ))
        add(msg("msg-c15", s, c, "Same here. Stay safe.", base + 23 * 60_000L, MessageStatus.DELIVERED))
    }

    /**
     * Returns the history with the fourth contact as 15 rows. The base is 30 minutes back
     * (1,800,000 ms) and the last offset is 15 minutes, so the newest row, the SENDING msg-d15, is
     * 15 minutes old.
     */
    fun messagesForDavid(): List<Message> = buildList {
        val c = "user-david-004"
        val base = now() - 1_800_000L

        add(msg("msg-d01", c, SELF_USER_ID, "Status check", base, MessageStatus.READ))
        add(msg("msg-d02", SELF_USER_ID, c, "All clear", base + 1 * 60_000L, MessageStatus.DELIVERED))
        // The same edit pattern as msg-b15 applies here: editedAt is one minute after the
        // timestamp and before the next row at base + 4 min.
        add(Message(
            id = "msg-d03", from = c, to = SELF_USER_ID,
            text = "Next sync at 22:00 UTC", timestamp = base + 2 * 60_000L,
            status = MessageStatus.READ, editedAt = base + 3 * 60_000L
        ))
        add(msg("msg-d04", SELF_USER_ID, c, "Copy. I'll be ready.", base + 4 * 60_000L, MessageStatus.DELIVERED))
        add(msg("msg-d05", c, SELF_USER_ID, "Tunnels are showing green across all nodes", base + 5 * 60_000L, MessageStatus.READ))
        add(msg(
            "msg-d06", c, SELF_USER_ID, "", base + 6 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Image("image/png", "tunnel-status.png", "https://picsum.photos/id/60/800/450", 800, 450)
        ))
        add(msg("msg-d07", SELF_USER_ID, c, "Latency looks good. Sub 50ms.", base + 7 * 60_000L, MessageStatus.DELIVERED))
        add(msg(
            "msg-d08", c, SELF_USER_ID, "", base + 8 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Voice("audio/opus", 6, "file:///mock/david_brief.opus")
        ))
        add(msg("msg-d09", SELF_USER_ID, c, "Roger that", base + 9 * 60_000L, MessageStatus.DELIVERED))
        add(msg(
            "msg-d10", c, SELF_USER_ID, "Server rack location", base + 10 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Geo(52.5200, 13.4050)
        ))
        add(msg("msg-d11", SELF_USER_ID, c, "Berlin datacenter?", base + 11 * 60_000L, MessageStatus.DELIVERED))
        add(msg("msg-d12", c, SELF_USER_ID, "Yes. Hetzner HEL1-DC2.", base + 12 * 60_000L, MessageStatus.READ))
        // ReplyTo copies the quoted row's id, text, sender id and sender nickname as literal
        // values. Nothing links them to msg-d12 or contactData, and msg-a07 quotes msg-a06 the
        // same way. Editing a quoted row's text or a nickname means updating these copies by hand.
        add(Message(
            id = "msg-d13", from = SELF_USER_ID, to = c,
            text = "Perfect choice for latency to eastern Europe",
            timestamp = base + 13 * 60_000L, status = MessageStatus.SENT,
            replyTo = ReplyTo("msg-d12", "Yes. Hetzner HEL1-DC2.", c, "david_tunnel")
        ))
        add(msg("msg-d14", c, SELF_USER_ID, "Exactly. Plus they accept crypto.", base + 14 * 60_000L, MessageStatus.READ))
        add(msg("msg-d15", SELF_USER_ID, c, "Nice. Keep me posted on the migration.", base + 15 * 60_000L, MessageStatus.SENDING))
    }

    /**
     * Returns the history with the fifth contact as 12 rows. The base is four hours back
     * (14,400,000 ms) and the newest row, at +13 min, is SENT.
     */
    fun messagesForEve(): List<Message> = buildList {
        val c = "user-eve-005"
        val base = now() - 14_400_000L

        add(msg("msg-e01", c, SELF_USER_ID, "Need to talk about the new protocol", base, MessageStatus.READ))
        add(msg("msg-e02", SELF_USER_ID, c, "Go ahead", base + 1 * 60_000L, MessageStatus.READ))
        add(msg("msg-e03", c, SELF_USER_ID, "I found a potential weakness in the handshake", base + 2 * 60_000L, MessageStatus.READ))
        add(msg("msg-e04", SELF_USER_ID, c, "Show me", base + 3 * 60_000L, MessageStatus.READ))
        add(msg(
            "msg-e05", c, SELF_USER_ID, "Analysis report", base + 4 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Document("application/pdf", "vulnerability-analysis.pdf", 512_000L, "file:///mock/vuln.pdf")
        ))
        add(msg("msg-e06", SELF_USER_ID, c, "This is serious. Good catch.", base + 6 * 60_000L, MessageStatus.READ))
        // This row gets the same one-hour timer as msg-a08, again set through the constructor
        // because msg() has no ttl parameter. Here the timed row is incoming.
        add(Message(
            id = "msg-e07", from = c, to = SELF_USER_ID,
            text = "Proposed fix: add HKDF round before final derive",
            timestamp = base + 7 * 60_000L, status = MessageStatus.READ,
            ttl = EphemeralTtl.ONE_HOUR
        ))
        add(msg("msg-e08", SELF_USER_ID, c, "Implementing now", base + 8 * 60_000L, MessageStatus.DELIVERED))
        add(msg(
            "msg-e09", c, SELF_USER_ID, "", base + 10 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Image("image/png", "protocol-diagram.png", "https://picsum.photos/id/201/800/450", 800, 450)
        ))
        add(msg("msg-e10", SELF_USER_ID, c, "Clear diagram. Forwarding to Carol for review.", base + 11 * 60_000L, MessageStatus.DELIVERED))
        // The reaction lists only the self id, so this incoming row shows a reaction from the
        // local user.
        add(Message(
            id = "msg-e11", from = c, to = SELF_USER_ID,
            text = "Let me know when the patch is ready for audit",
            timestamp = base + 12 * 60_000L, status = MessageStatus.READ,
            reactions = mapOf("thumbs_up" to listOf(SELF_USER_ID))
        ))
        add(msg("msg-e12", SELF_USER_ID, c, "Will do. ETA 2 hours.", base + 13 * 60_000L, MessageStatus.SENT))
    }

    /**
     * Returns the history with the sixth contact as 12 rows. The base is twelve hours back
     * (43,200,000 ms). Like the third contact's list it opens with an outgoing row, and only
     * msg-f09 and msg-f12 are DELIVERED.
     */
    fun messagesForFrank(): List<Message> = buildList {
        val c = "user-frank-006"
        // The first and second rows are two minutes apart (base and base + 2 min), showing that
        // gaps between rows vary.
        val base = now() - 43_200_000L

        add(msg("msg-f01", SELF_USER_ID, c, "Frank, relay node 7 is down", base, MessageStatus.READ))
        add(msg("msg-f02", c, SELF_USER_ID, "Checking now", base + 2 * 60_000L, MessageStatus.READ))
        add(msg("msg-f03", c, SELF_USER_ID, "ISP issue. Rerouting traffic.", base + 5 * 60_000L, MessageStatus.READ))
        add(msg(
            "msg-f04", c, SELF_USER_ID, "", base + 7 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Voice("audio/opus", 18, "file:///mock/frank_update.opus")
        ))
        add(msg("msg-f05", SELF_USER_ID, c, "How long for the reroute?", base + 8 * 60_000L, MessageStatus.READ))
        add(msg("msg-f06", c, SELF_USER_ID, "5-10 minutes. Backup route already active.", base + 9 * 60_000L, MessageStatus.READ))
        add(msg("msg-f07", SELF_USER_ID, c, "Good. Users won't notice.", base + 10 * 60_000L, MessageStatus.READ))
        add(msg(
            "msg-f08", c, SELF_USER_ID, "", base + 12 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Image("image/png", "traffic-reroute.png", "https://picsum.photos/id/119/800/533", 800, 533)
        ))
        add(msg("msg-f09", SELF_USER_ID, c, "Looks like it's stabilizing", base + 13 * 60_000L, MessageStatus.DELIVERED))
        add(msg("msg-f10", c, SELF_USER_ID, "Confirmed. All green again.", base + 15 * 60_000L, MessageStatus.READ))
        add(msg(
            "msg-f11", c, SELF_USER_ID, "Incident report", base + 20 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Document("application/pdf", "incident-node7.pdf", 89_000L, "file:///mock/incident.pdf")
        ))
        add(msg("msg-f12", SELF_USER_ID, c, "Thanks Frank. Solid response time.", base + 22 * 60_000L, MessageStatus.DELIVERED))
    }

    /**
     * Returns the history with the seventh contact as 11 rows. The base is 15 minutes back
     * (900,000 ms) and the last offset is 11 minutes, so the newest row is 4 minutes old, the most
     * recent of the direct conversations.
     */
    fun messagesForGrace(): List<Message> = buildList {
        val c = "user-grace-007"
        // Any added row must stay under a 15-minute offset to remain in the past, which is the
        // tightest margin of the direct lists.
        val base = now() - 900_000L

        add(msg("msg-g01", c, SELF_USER_ID, "Quick question about noise patterns", base, MessageStatus.READ))
        add(msg("msg-g02", SELF_USER_ID, c, "Sure, what's up?", base + 1 * 60_000L, MessageStatus.DELIVERED))
        add(msg("msg-g03", c, SELF_USER_ID, "Should we use IK or XX for the initial handshake?", base + 2 * 60_000L, MessageStatus.READ))
        add(msg("msg-g04", SELF_USER_ID, c, "XX is safer for our threat model", base + 3 * 60_000L, MessageStatus.DELIVERED))
        add(msg("msg-g05", c, SELF_USER_ID, "Even with the extra round trip?", base + 4 * 60_000L, MessageStatus.READ))
        add(msg("msg-g06", SELF_USER_ID, c, "Yes. Identity hiding is more important than latency for us.", base + 5 * 60_000L, MessageStatus.DELIVERED))
        // The constructor is needed only for reactions. The other fields match what msg() would
        // set.
        add(Message(
            id = "msg-g07", from = c, to = SELF_USER_ID,
            text = "Agreed. I'll update the implementation.",
            timestamp = base + 6 * 60_000L, status = MessageStatus.READ,
            reactions = mapOf("heart" to listOf(SELF_USER_ID))
        ))
        add(msg(
            "msg-g08", c, SELF_USER_ID, "", base + 8 * 60_000L, MessageStatus.READ,
            attachment = Attachment.Image("image/jpeg", "noise-benchmark.jpg", "https://picsum.photos/id/250/800/500", 800, 500)
        ))
        add(msg("msg-g09", SELF_USER_ID, c, "XX adds 40ms. Acceptable.", base + 9 * 60_000L, MessageStatus.DELIVERED))
        add(msg("msg-g10", c, SELF_USER_ID, "Deploying to staging in 10 min", base + 10 * 60_000L, MessageStatus.READ))
        add(msg("msg-g11", SELF_USER_ID, c, "I'll keep an eye on the metrics", base + 11 * 60_000L, MessageStatus.SENDING))
    }

    /**
     * Returns five groups whose createdAt values lie 7, 14, 3, 10 and 21 days back (for example
     * 604,800,000 ms is 7 days). In each group, createdBy is the member listed as ADMIN in the
     * matching membersFor list. unreadCount is a literal and is not derived from the group message
     * lists.
     */
    fun groups(): List<Group> = listOf(
        Group(
            id = "group-ops-001", name = "Operations",
            createdBy = SELF_USER_ID, createdAt = now() - 604_800_000L,
            unreadCount = 2
        ),
        Group(
            id = "group-dev-002", name = "Dev Channel",
            createdBy = "user-alice-001", createdAt = now() - 1_209_600_000L,
            unreadCount = 0
        ),
        Group(
            id = "group-relay-003", name = "Relay Nodes",
            createdBy = "user-bob-002", createdAt = now() - 259_200_000L,
            unreadCount = 5
        ),
        Group(
            id = "group-security-004", name = "Security Audit",
            createdBy = "user-eve-005", createdAt = now() - 864_000_000L,
            unreadCount = 3
        ),
        Group(
            id = "group-infra-005", name = "Infrastructure",
            createdBy = SELF_USER_ID, createdAt = now() - 1_814_400_000L,
            unreadCount = 0
        )
    )

    /**
     * This is a linear scan of the seven contactData rows. It returns the avatar of the first row
     * whose id matches, or null when none does, as for SELF_USER_ID.
     */
    private fun avatarFor(userId: String): String? =
        contactData.firstOrNull { it.first == userId }?.third

    /**
     * The ADMIN comes first in every member list, and the self row is online in all of them. The
     * contacts' isOnline literals here and in the other lists match what contacts() derives from
     * their index (index % 3 == 0). Reordering contactData would change contacts() but not these
     * flags.
     */
    fun membersForOps(): List<GroupMember> = listOf(
        GroupMember(SELF_USER_ID, SELF_NICKNAME, GroupRole.ADMIN, isOnline = true),
        GroupMember("user-alice-001", "alice_frost", GroupRole.MEMBER, isOnline = true, avatarUri = avatarFor("user-alice-001")),
        GroupMember("user-bob-002", "bob_cipher", GroupRole.MEMBER, isOnline = false, avatarUri = avatarFor("user-bob-002")),
        GroupMember("user-david-004", "david_tunnel", GroupRole.MEMBER, isOnline = true, avatarUri = avatarFor("user-david-004"))
    )

    /**
     * Roles are per group: the self user is ADMIN in the Ops and Infrastructure lists but a MEMBER
     * here, where the group's creator holds ADMIN.
     */
    fun membersForDev(): List<GroupMember> = listOf(
        GroupMember("user-alice-001", "alice_frost", GroupRole.ADMIN, isOnline = true, avatarUri = avatarFor("user-alice-001")),
        GroupMember(SELF_USER_ID, SELF_NICKNAME, GroupRole.MEMBER, isOnline = true),
        GroupMember("user-carol-003", "carol_onion", GroupRole.MEMBER, isOnline = false, avatarUri = avatarFor("user-carol-003")),
        GroupMember("user-eve-005", "eve_shadow", GroupRole.MEMBER, isOnline = false, avatarUri = avatarFor("user-eve-005"))
    )

    /**
     * This is the smallest list, with three members. Both contacts are offline, matching indices 1
     * and 5 in contactData.
     */
    fun membersForRelay(): List<GroupMember> = listOf(
        GroupMember("user-bob-002", "bob_cipher", GroupRole.ADMIN, isOnline = false, avatarUri = avatarFor("user-bob-002")),
        GroupMember(SELF_USER_ID, SELF_NICKNAME, GroupRole.MEMBER, isOnline = true),
        GroupMember("user-frank-006", "frank_relay", GroupRole.MEMBER, isOnline = false, avatarUri = avatarFor("user-frank-006"))
    )

    /**
     * This is the largest list, with five members. It is the only one that includes the seventh
     * contact, the only other sender in groupMessagesForSecurity().
     */
    fun membersForSecurity(): List<GroupMember> = listOf(
        GroupMember("user-eve-005", "eve_shadow", GroupRole.ADMIN, isOnline = false, avatarUri = avatarFor("user-eve-005")),
        GroupMember(SELF_USER_ID, SELF_NICKNAME, GroupRole.MEMBER, isOnline = true),
        GroupMember("user-carol-003", "carol_onion", GroupRole.MEMBER, isOnline = false, avatarUri = avatarFor("user-carol-003")),
        GroupMember("user-alice-001", "alice_frost", GroupRole.MEMBER, isOnline = true, avatarUri = avatarFor("user-alice-001")),
        GroupMember("user-grace-007", "grace_noise", GroupRole.MEMBER, isOnline = true, avatarUri = avatarFor("user-grace-007"))
    )

    /**
     * The self user is ADMIN here, matching createdBy on group-infra-005. Every member also posts
     * in groupMessagesForInfra().
     */
    fun membersForInfra(): List<GroupMember> = listOf(
        GroupMember(SELF_USER_ID, SELF_NICKNAME, GroupRole.ADMIN, isOnline = true),
        GroupMember("user-frank-006", "frank_relay", GroupRole.MEMBER, isOnline = false, avatarUri = avatarFor("user-frank-006")),
        GroupMember("user-david-004", "david_tunnel", GroupRole.MEMBER, isOnline = true, avatarUri = avatarFor("user-david-004")),
        GroupMember("user-bob-002", "bob_cipher", GroupRole.MEMBER, isOnline = false, avatarUri = avatarFor("user-bob-002"))
    )

    /**
     * Returns 14 group rows in ascending order. Every row repeats the literal group id from
     * groups(), and every sender appears in membersForOps() with the same nickname.
     */
    fun groupMessagesForOps(): List<GroupMessage> = buildList {
        // The base is 30 minutes back and the last offset is 17 minutes, so every row is between
        // 13 and 30 minutes old.
        val base = now() - 1_800_000L
        add(gmsg("gmsg-o01", "group-ops-001", "user-alice-001", "alice_frost", "Deployment ready", base))
        add(gmsg("gmsg-o02", "group-ops-001", SELF_USER_ID, SELF_NICKNAME, "Confirmed. Starting rollout.", base + 1 * 60_000L))
        add(gmsg("gmsg-o03", "group-ops-001", "user-bob-002", "bob_cipher", "Monitoring dashboard is green", base + 2 * 60_000L))
        add(gmsg("gmsg-o04", "group-ops-001", "user-david-004", "david_tunnel", "All relay nodes responding", base + 3 * 60_000L))
        add(gmsg("gmsg-o05", "group-ops-001", "user-alice-001", "alice_frost", "Rolling out to production", base + 4 * 60_000L))
        add(gmsg("gmsg-o06", "group-ops-001", SELF_USER_ID, SELF_NICKNAME, "First batch deployed. No errors.", base + 6 * 60_000L))
        add(gmsg("gmsg-o07", "group-ops-001", "user-bob-002", "bob_cipher", "Traffic patterns nominal", base + 7 * 60_000L))
        add(gmsg("gmsg-o08", "group-ops-001", "user-david-004", "david_tunnel", "Latency under 30ms across all regions", base + 8 * 60_000L))
        add(gmsg("gmsg-o09", "group-ops-001", "user-alice-001", "alice_frost", "Second batch going out now", base + 10 * 60_000L))
        add(gmsg("gmsg-o10", "group-ops-001", SELF_USER_ID, SELF_NICKNAME, "Watching error rates. All clean.", base + 11 * 60_000L))
        add(gmsg("gmsg-o11", "group-ops-001", "user-bob-002", "bob_cipher", "Memory usage stable at 42%", base + 12 * 60_000L))
        add(gmsg("gmsg-o12", "group-ops-001", "user-alice-001", "alice_frost", "Full rollout complete. Version 2.4.1 is live.", base + 15 * 60_000L))
        add(gmsg("gmsg-o13", "group-ops-001", "user-david-004", "david_tunnel", "Celebrating with coffee", base + 16 * 60_000L))
        add(gmsg("gmsg-o14", "group-ops-001", SELF_USER_ID, SELF_NICKNAME, "Good job everyone. Smooth deployment.", base + 17 * 60_000L))
    }

    /**
     * Returns ten rows for group-dev-002. The base is two hours back (7,200,000 ms), and each
     * sender is one of the four members in membersForDev().
     */
    fun groupMessagesForDev(): List<GroupMessage> = buildList {
        val base = now() - 7_200_000L
        add(gmsg("gmsg-d01", "group-dev-002", "user-alice-001", "alice_frost", "PR merged. Build passing.", base))
        add(gmsg("gmsg-d02", "group-dev-002", "user-carol-003", "carol_onion", "Testing on staging now", base + 2 * 60_000L))
        add(gmsg("gmsg-d03", "group-dev-002", SELF_USER_ID, SELF_NICKNAME, "Looks good, no regressions", base + 5 * 60_000L))
        add(gmsg("gmsg-d04", "group-dev-002", "user-eve-005", "eve_shadow", "Found a minor memory leak in the WS handler", base + 8 * 60_000L))
        add(gmsg("gmsg-d05", "group-dev-002", "user-alice-001", "alice_frost", "Can you file an issue?", base + 9 * 60_000L))
        add(gmsg("gmsg-d06", "group-dev-002", "user-eve-005", "eve_shadow", "Already done. Assigned to myself.", base + 10 * 60_000L))
        add(gmsg("gmsg-d07", "group-dev-002", SELF_USER_ID, SELF_NICKNAME, "Nice catch. Let me know if you need help.", base + 11 * 60_000L))
        add(gmsg("gmsg-d08", "group-dev-002", "user-carol-003", "carol_onion", "Staging tests all green. Ready for prod.", base + 15 * 60_000L))
        add(gmsg("gmsg-d09", "group-dev-002", "user-alice-001", "alice_frost", "Scheduling deploy for tomorrow 09:00 UTC", base + 16 * 60_000L))
        add(gmsg("gmsg-d10", "group-dev-002", SELF_USER_ID, SELF_NICKNAME, "Sounds good. I'll be around to monitor.", base + 17 * 60_000L))
    }

    /**
     * Returns nine rows for group-relay-003. The base is only 10 minutes back (600,000 ms) and the
     * last offset is 9 minutes, so the newest row is one minute old, the most recent across all
     * lists.
     */
    fun groupMessagesForRelay(): List<GroupMessage> = buildList {
        val base = now() - 600_000L
        add(gmsg("gmsg-r01", "group-relay-003", "user-bob-002", "bob_cipher", "Node 3 latency spike", base))
        add(gmsg("gmsg-r02", "group-relay-003", "user-frank-006", "frank_relay", "Investigating", base + 1 * 60_000L))
        add(gmsg("gmsg-r03", "group-relay-003", "user-bob-002", "bob_cipher", "Looks like ISP throttling", base + 2 * 60_000L))
        add(gmsg("gmsg-r04", "group-relay-003", "user-frank-006", "frank_relay", "Switching to backup route", base + 3 * 60_000L))
        add(gmsg("gmsg-r05", "group-relay-003", "user-bob-002", "bob_cipher", "Traffic normalized", base + 5 * 60_000L))
        add(gmsg("gmsg-r06", "group-relay-003", SELF_USER_ID, SELF_NICKNAME, "Good response time. How long was the spike?", base + 6 * 60_000L))
        add(gmsg("gmsg-r07", "group-relay-003", "user-frank-006", "frank_relay", "About 3 minutes. Failover was automatic.", base + 7 * 60_000L))
        add(gmsg("gmsg-r08", "group-relay-003", "user-bob-002", "bob_cipher", "Adding this ISP to the watch list", base + 8 * 60_000L))
        add(gmsg("gmsg-r09", "group-relay-003", SELF_USER_ID, SELF_NICKNAME, "Smart. We should set up automated alerts too.", base + 9 * 60_000L))
    }

    /**
     * Returns twelve rows for group-security-004. The base is 90 minutes back (5,400,000 ms), and
     * a gap from +7 to +15 minutes separates the first six rows from the rest.
     */
    fun groupMessagesForSecurity(): List<GroupMessage> = buildList {
        val base = now() - 5_400_000L
        add(gmsg("gmsg-s01", "group-security-004", "user-eve-005", "eve_shadow", "Weekly audit starting. Focus: WebSocket handlers.", base))
        add(gmsg("gmsg-s02", "group-security-004", "user-carol-003", "carol_onion", "I'll cover the crypto module", base + 2 * 60_000L))
        add(gmsg("gmsg-s03", "group-security-004", "user-alice-001", "alice_frost", "Taking authentication flow", base + 3 * 60_000L))
        add(gmsg("gmsg-s04", "group-security-004", SELF_USER_ID, SELF_NICKNAME, "I'll review the rate limiter and defense scoring", base + 4 * 60_000L))
        add(gmsg("gmsg-s05", "group-security-004", "user-grace-007", "grace_noise", "Noise protocol implementation for me", base + 5 * 60_000L))
        add(gmsg("gmsg-s06", "group-security-004", "user-eve-005", "eve_shadow", "Reminder: check for timing side-channels", base + 7 * 60_000L))
        add(gmsg("gmsg-s07", "group-security-004", "user-carol-003", "carol_onion", "Found something. The PBKDF2 iteration count seems low.", base + 15 * 60_000L))
        add(gmsg("gmsg-s08", "group-security-004", SELF_USER_ID, SELF_NICKNAME, "What's the current value?", base + 16 * 60_000L))
        add(gmsg("gmsg-s09", "group-security-004", "user-carol-003", "carol_onion", "100,000. Should be at least 600,000 per OWASP 2024.", base + 17 * 60_000L))
        add(gmsg("gmsg-s10", "group-security-004", "user-eve-005", "eve_shadow", "Good catch. Filing as P1.", base + 18 * 60_000L))
        add(gmsg("gmsg-s11", "group-security-004", "user-grace-007", "grace_noise", "Noise implementation looks solid. No issues found.", base + 20 * 60_000L))
        add(gmsg("gmsg-s12", "group-security-004", SELF_USER_ID, SELF_NICKNAME, "Rate limiter is clean. Defense scoring thresholds look appropriate.", base + 22 * 60_000L))
    }

    /**
     * Returns ten rows for group-infra-005. The base is two days back (172,800,000 ms), making
     * this the oldest group conversation.
     */
    fun groupMessagesForInfra(): List<GroupMessage> = buildList {
        val base = now() - 172_800_000L
        add(gmsg("gmsg-i01", "group-infra-005", SELF_USER_ID, SELF_NICKNAME, "Planning to add a third postgres replica", base))
        add(gmsg("gmsg-i02", "group-infra-005", "user-frank-006", "frank_relay", "Which region?", base + 2 * 60_000L))
        add(gmsg("gmsg-i03", "group-infra-005", SELF_USER_ID, SELF_NICKNAME, "Singapore. Covers APAC users.", base + 3 * 60_000L))
        add(gmsg("gmsg-i04", "group-infra-005", "user-david-004", "david_tunnel", "Good idea. Latency from Tokyo is 180ms right now.", base + 5 * 60_000L))
        add(gmsg("gmsg-i05", "group-infra-005", "user-bob-002", "bob_cipher", "Budget approved for SG node?", base + 6 * 60_000L))
        // The backslash escapes the dollar sign so that Kotlin does not treat it as the start of a
        // string template.
        add(gmsg("gmsg-i06", "group-infra-005", SELF_USER_ID, SELF_NICKNAME, "Yes. Hetzner Cloud SG. \$12/mo for cx31.", base + 7 * 60_000L))
        add(gmsg("gmsg-i07", "group-infra-005", "user-frank-006", "frank_relay", "I can handle the setup. Send me the SSH keys.", base + 8 * 60_000L))
        add(gmsg("gmsg-i08", "group-infra-005", "user-david-004", "david_tunnel", "I'll configure the replication stream", base + 10 * 60_000L))
        add(gmsg("gmsg-i09", "group-infra-005", SELF_USER_ID, SELF_NICKNAME, "Perfect. Let's aim for this weekend.", base + 11 * 60_000L))
        add(gmsg("gmsg-i10", "group-infra-005", "user-bob-002", "bob_cipher", "I'll update the load balancer config", base + 12 * 60_000L))
    }

    /**
     * Each row calls now() separately for every argument, so values in one row can differ by a
     * millisecond. In every row the second timestamp is exactly 7 days after the first. USED rows
     * pass a fifth timestamp that falls between them, for example -30, -23 and -28 days. ACTIVE
     * rows put the second timestamp in the future, while EXPIRED and USED rows put it in the past.
     * Statuses are literals and are not computed from the clock.
     */
    fun invites(): List<Invite> = listOf(
        Invite("PH-123 456 789", InviteStatus.USED, now() - 30 * 86_400_000L, now() - 23 * 86_400_000L, now() - 28 * 86_400_000L),
        Invite("PH-234 567 890", InviteStatus.USED, now() - 20 * 86_400_000L, now() - 13 * 86_400_000L, now() - 18 * 86_400_000L),
        Invite("PH-345 678 901", InviteStatus.ACTIVE, now() - 5 * 86_400_000L, now() + 2 * 86_400_000L),
        Invite("PH-456 789 012", InviteStatus.ACTIVE, now() - 2 * 86_400_000L, now() + 5 * 86_400_000L),
        Invite("PH-567 890 123", InviteStatus.ACTIVE, now() - 1 * 86_400_000L, now() + 6 * 86_400_000L),
        Invite("PH-678 901 234", InviteStatus.EXPIRED, now() - 15 * 86_400_000L, now() - 8 * 86_400_000L),
        Invite("PH-789 012 345", InviteStatus.USED, now() - 10 * 86_400_000L, now() - 3 * 86_400_000L, now() - 7 * 86_400_000L),
        Invite("PH-890 123 456", InviteStatus.ACTIVE, now() - 3 * 86_400_000L, now() + 4 * 86_400_000L)
    )

    /**
     * The clock is read on every call and never cached. Message lists take it once into base, so
     * their spacing is exact, while contacts() and invites() read it per row or per argument.
     */
    private fun now(): Long = System.currentTimeMillis()

    /**
     * Status is required and the attachment defaults to null.
     */
    private fun msg(
        id: String,
        from: String,
        to: String,
        text: String,
        ts: Long,
        status: MessageStatus,
        attachment: Attachment? = null
    ) = Message(
        id = id,
        from = from,
        to = to,
        text = text,
        timestamp = ts,
        status = status,
        attachment = attachment
    )

    /**
     * Every caller leaves status at its default, so every group message is READ. The helper maps
     * ts to timestamp and fromNick to fromNickname, and it offers no attachment, reply, timer or
     * reaction fields.
     */
    private fun gmsg(
        id: String,
        groupId: String,
        from: String,
        fromNick: String,
        text: String,
        ts: Long,
        status: MessageStatus = MessageStatus.READ
    ) = GroupMessage(
        id = id,
        groupId = groupId,
        from = from,
        fromNickname = fromNick,
        text = text,
        timestamp = ts,
        status = status
    )
}
