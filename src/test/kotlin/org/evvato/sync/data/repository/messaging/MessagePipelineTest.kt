package org.evvato.sync.data.repository.messaging

import android.app.NotificationManager
import android.os.Looper
import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.evvato.sync.crypto.group.GroupCryptoManager
import org.evvato.sync.crypto.group.GroupKeyDistributor
import org.evvato.sync.crypto.group.GroupKeyStore
import org.evvato.sync.crypto.signal.KeyGenerator
import org.evvato.sync.crypto.signal.SignalManager
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.Group
import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.repository.InviteRepository
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.api.dto.AddGroupMemberRequest
import org.evvato.sync.network.api.dto.CreateGroupRequest
import org.evvato.sync.network.api.dto.RotateSignedPreKeyRequest
import org.evvato.sync.server.StandInServer
import org.evvato.sync.ui.screens.invite.InvitesViewModel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The pipeline as the app joins it (WsManager on the server stand-in, Signal stores, Room), with
 * the peer played by a raw WebSocket client holding its own Signal store.
 */
@RunWith(RobolectricTestRunner::class)
class MessagePipelineTest {

    private val server: StandInServer = standInServer()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val alice = TestDevice("alice", scope)
    private val bob = TestDevice("bob", scope)
    private val chats = alice.chats
    private val groups = alice.groups
    private val aliceKeys = alice.groupKeys
    private val pipeline = alice.pipeline

    /** Alice's pre-key bundle with her one-time pre-key [n]. */
    private fun aliceBundle(n: Int) = with(alice.keys) {
        SignalManager.ServerPreKeyBundle(identityKey, signedPreKey, signedPreKeyId, signedPreKeySignature, preKeys[n].keyId, preKeys[n].publicKey, registrationId)
    }

    private fun connected(): Peer {
        alice.register("PH-123456789")
        bob.register(runBlocking { alice.api.generateInvite().code })
        alice.connect()
        return Peer(bob)
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.stop()
        alice.db.close()
        bob.db.close()
    }

    @Test
    fun textSentToPeerDecryptsThereAndTurnsSentOnTheAck() {
        val peer = connected()
        val msg = Message("m1", alice.userId, bob.userId, "hello bob", System.currentTimeMillis())
        runBlocking {
            chats.sendMessage(msg, bob.userId)
            assert(pipeline.sendMessage(msg, bob.userId).isSuccess)
        }
        val frame = peer.next("message")
        assertEquals("hello bob", peer.open(frame, alice.userId).getString("__text"))
        until("SENT") { chats.getMessageById("m1")?.status.equals("sent", ignoreCase = true) }
        peer.close()
    }

    @Test
    fun incomingMessageIsStoredAckedNotifiedOnceAndEditedAndDeletedByThePeer() {
        val peer = connected()
        val events = mutableListOf<MessagePipelineImpl.NotificationEvent>()
        scope.launch { pipeline.notificationEvents.collect { events += it } }
        bob.signal.initSession(alice.userId, aliceBundle(0))
        fun text(id: String, text: String) = JSONObject().put("__text", text).put("msg_id", id).put("type", "message")

        peer.sendTo(alice.userId, text("b1", "hi alice"))
        until("stored") { chats.getMessageById("b1") != null }
        assertEquals("hi alice", runBlocking { chats.getMessageById("b1") }!!.text)
        // The delivery_ack took it off the server's queue.
        until("acked") { alice.api.getPendingMessages(100, 0).messages.isEmpty() }

        // The same message again (a second encryption of it) is dropped.
        peer.sendTo(alice.userId, text("b1", "hi alice"))
        peer.sendTo(alice.userId, text("b2", "__edit:b1\nhi again"))
        until("edited") { runBlocking { chats.getMessageById("b1") }!!.text == "hi again" }
        assertEquals(1, events.size)
        val nm = alice.context.getSystemService(NotificationManager::class.java)
        assertEquals(1, shadowOf(nm).allNotifications.size)

        peer.sendTo(alice.userId, JSONObject().put("type", "control_delete").put("msg_id", "b1").put("__text", ""))
        until("deleted") { chats.getMessageById("b1") == null }
        peer.close()
    }

    @Test
    fun groupMessageRoundTripsUnderADistributedKeyAndTurnsSentOnTheAck() {
        val peer = connected()
        val gid = runBlocking { alice.api.createGroup(CreateGroupRequest("g", listOf(bob.userId))).id }
        runBlocking { groups.upsert(Group(gid, "g", alice.userId, System.currentTimeMillis())) }

        // The key goes to the member Signal-wrapped; the peer stores it as its app would.
        val payload = runBlocking { aliceKeys.distributeNewKey(gid, "g", listOf(bob.userId)) }.getValue(bob.userId)
        runBlocking { assert(pipeline.sendGroupKeyToMember(bob.userId, payload).isSuccess) }
        val bobStore = GroupKeyStore(bob.db.signalDao())
        val bobCrypto = GroupCryptoManager(bobStore)
        val keyText = peer.open(peer.next("message"), alice.userId).toString()
        runBlocking { GroupKeyDistributor(bob.signal, bobStore, bobCrypto).processKeyDistribution(keyText) }

        val msg = GroupMessage("g1", gid, alice.userId, "alice", "hello group", System.currentTimeMillis())
        runBlocking {
            groups.sendMessage(msg)
            assert(pipeline.sendGroupMessage(msg).isSuccess)
        }
        val frame = peer.next("group_msg")
        val ciphertext = String(PhantomCore.unshapeIncoming(Base64.decode(frame.getString("payload"), Base64.NO_WRAP))!!)
        assertEquals("hello group", JSONObject(runBlocking { bobCrypto.decrypt(gid, ciphertext) }).getString("__text"))
        until("SENT") { groups.getGroupMessageById("g1")?.status.equals("sent", ignoreCase = true) }

        // And back: the peer's message under the same key is stored in the group.
        val reply = runBlocking { bobCrypto.encrypt(gid, JSONObject().put("__text", "hi all").put("msg_id", "g2").toString()) }
        val shaped = PhantomCore.shapeOutgoing(reply.toByteArray())!!
        peer.send(JSONObject().put("type", "group_msg").put("group_id", gid).put("payload", Base64.encodeToString(shaped, Base64.NO_WRAP)))
        until("stored") { groups.getGroupMessageById("g2")?.text == "hi all" }
        peer.close()
    }

    @Test
    fun afterASignedPreKeyRotationANewContactsFirstMessageDecrypts() {
        alice.register("PH-123456789")
        bob.register(runBlocking { alice.api.generateInvite().code })
        runBlocking {
            // What SignedPreKeyRotationWorker does when due: signed pre-key 2, uploaded.
            val k = KeyGenerator(alice.auth, alice.db.signalDao()).rotateSignedPreKeyIfNeeded()!!
            alice.api.rotateSignedPreKey(RotateSignedPreKeyRequest(k.signedPreKey, k.signedPreKeySignature, k.signedPreKeyId))
        }
        alice.connect()
        bob.connect()
        val msg = Message("r1", bob.userId, alice.userId, "after rotation", System.currentTimeMillis())
        runBlocking { assert(bob.pipeline.sendMessage(msg, alice.userId).isSuccess) }
        until("decrypted") { chats.getMessageById("r1")?.text == "after rotation" }
    }

    @Test
    fun blobsTwoPeersRelayIntoTheUsersQueuesShowInTheirChatsAndAreAckedOnTheNextPull() {
        val carol = TestDevice("carol", scope)
        alice.register("PH-123456789")
        listOf(bob, carol).forEach { it.register(runBlocking { alice.api.generateInvite().code }); it.connect() }
        alice.connect()
        // Alice adds each peer by its invite code; the redeem names her queue for that peer.
        val invites = InvitesViewModel(alice.context, alice.api, InviteRepository(alice.db.inviteDao()), alice.contacts, alice.settings, alice.ws)
        listOf(bob, carol).forEachIndexed { n, peer ->
            invites.onRedeemCodeChange(runBlocking { peer.api.generateInvite().code })
            invites.redeemInvite()
            until("redeemed") {
                shadowOf(Looper.getMainLooper()).idle()
                !invites.isRedeeming.value && peer.contacts.getById(alice.userId)?.peerInboxQueueId != null
            }
            // The peer's outbox relays a message into the queue alice named for it.
            peer.signal.initSession(alice.userId, aliceBundle(n))
            val blob = seal(peer, alice.userId, JSONObject().put("__text", "relayed $n").put("msg_id", "r$n").put("type", "message"))
            runBlocking { assert(peer.relay.push(peer.contacts.getById(alice.userId)!!.peerInboxQueueId!!, blob).isSuccess) }
        }
        // The pull SyncApplication runs on connect: each blob handled is acked.
        runBlocking {
            val items = alice.relay.pull()
            alice.relay.ack(items.filter { pipeline.handleRelayedBlob(it.fromQueueId ?: "", it.blob) }.map { it.blobId })
            assertEquals(listOf("relayed 0"), chats.observeMessages(bob.userId).first().map { it.text })
            assertEquals(listOf("relayed 1"), chats.observeMessages(carol.userId).first().map { it.text })
        }
        until("acked") { alice.relay.pull().isEmpty() }
        carol.db.close()
    }

    @Test
    fun aContactGoingOfflineIsStoredWithTheTimeHeWasLastSeen() {
        val peer = connected()
        runBlocking { alice.contacts.upsert(Contact(bob.userId, "Bob", isOnline = true)) }
        // bob's app going to the background: its PresenceTracker's last presence_update.
        peer.send(JSONObject().put("type", "presence_update").put("active", false))
        until("last seen") { alice.contacts.getById(bob.userId)?.lastSeen != null }
        assert(System.currentTimeMillis() - runBlocking { alice.contacts.getById(bob.userId) }!!.lastSeen!! in 0..60_000)
        peer.close()
    }

    @Test
    fun aMemberAddedToAGroupHasTheGroupAtOnce() {
        connected().close()
        val gid = runBlocking { bob.api.createGroup(CreateGroupRequest("club", emptyList())).id }
        runBlocking { bob.api.addGroupMember(gid, AddGroupMemberRequest(alice.userId)) }
        until("group stored") { groups.getById(gid)?.name == "club" }
        assertEquals(setOf(alice.userId, bob.userId), runBlocking { groups.getMembers(gid) }.map { it.userId }.toSet())
    }
}
