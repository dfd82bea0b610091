package org.evvato.sync.data.local

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.evvato.sync.crypto.group.GroupKeyStore
import org.evvato.sync.data.local.entity.ChatEntity
import org.evvato.sync.data.local.entity.ContactEntity
import org.evvato.sync.data.local.entity.GroupMessageEntity
import org.evvato.sync.data.local.entity.MessageActionEntity
import org.evvato.sync.data.local.entity.MessageEntity
import org.evvato.sync.data.local.entity.OutboxEntity
import org.evvato.sync.data.local.entity.OutboxStatus
import org.evvato.sync.data.local.entity.SignalIdentityEntity
import org.evvato.sync.data.local.entity.SignalPreKeyEntity
import org.evvato.sync.data.local.entity.SignalSessionEntity
import org.evvato.sync.data.local.entity.SignalSignedPreKeyEntity
import org.evvato.sync.data.mapper.toDomain
import org.evvato.sync.data.mapper.toEntity
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.Group
import org.evvato.sync.data.model.GroupMember
import org.evvato.sync.data.model.GroupRole
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.repository.CallHistoryRepository
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The DAO queries the jobs rest on, against the schema Room generates. The database is built as
 * di/DatabaseModule builds it minus SQLCipher; its migrations and onOpen callback are private to
 * that module, which is not in the build.
 */
@RunWith(RobolectricTestRunner::class)
class SyncDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, SyncDatabase::class.java).build()

    @After
    fun close() = db.close()

    @Test
    fun contactUpsertIsListedUntilDeleted() = runBlocking {
        val dao = db.contactDao()
        dao.upsert(Contact("u1", "Ann", lastSeen = 1).toEntity())
        dao.upsert(Contact("u2", "Bob", lastSeen = 2).toEntity())
        dao.setDeleted("u2", true)
        dao.markCompromised("u1")
        val listed = dao.observeAll().first().map { it.toDomain() }
        assertEquals(listOf("u1"), listed.map { it.userId })
        assertTrue(listed.single().compromised)
    }

    @Test
    fun messagesShowInChatPreviewAndIncomingTimestamp() = runBlocking {
        db.contactDao().upsert(ContactEntity("u1", "Ann"))
        db.chatDao().upsert(ChatEntity("u1", lastActivity = 5))
        db.messageDao().upsert(Message("m1", from = "me", to = "u1", text = "hi", timestamp = 10).toEntity("u1"))
        db.messageDao().upsert(Message("m2", from = "u1", to = "me", text = "yo", timestamp = 20).toEntity("u1"))
        db.chatDao().incrementUnread("u1", 20)
        val row = db.chatDao().observeAllWithPreview().first().single().toDomain()
        assertEquals("Ann", row.contactNickname)
        assertEquals("yo", row.lastMsgText)
        assertEquals(20L, row.lastMsgTimestamp)
        assertEquals(1, row.unreadCount)
        assertEquals(20L, db.messageDao().latestIncomingTimestamp("u1"))
    }

    @Test
    fun outboxRowComesDueAndIsDeletedByItsClientMsgId() = runBlocking {
        val dao = db.outboxDao()
        dao.insert(OutboxEntity("o1", "u1", "CONTACT", "blob", "m1", createdAt = 100))
        dao.insert(OutboxEntity("o2", "g1", "GROUP", "blob", "m2", createdAt = 100, nextRetryAt = 500))
        assertEquals(listOf("m1"), dao.pendingForRetry(OutboxStatus.PENDING_DIRECT.name, now = 200).map { it.clientMsgId })
        dao.bumpRetry("m1", OutboxStatus.PENDING_RELAY.name, 300)
        assertEquals(1, dao.pendingForRetry(OutboxStatus.PENDING_RELAY.name, now = 300).single().attempts)
        dao.delete("m1")
        assertNull(dao.getById("m1"))
        assertEquals(1, dao.pendingCount())
    }

    @Test
    fun signalSessionPreKeysAndIdentityRoundTrip() = runBlocking {
        val dao = db.signalDao()
        dao.upsertSession(SignalSessionEntity("u1", 1, byteArrayOf(1, 2)))
        assertArrayEquals(byteArrayOf(1, 2), dao.getSession("u1")!!.sessionData)
        assertTrue(dao.hasSession("u1"))
        dao.upsertPreKeys(listOf(SignalPreKeyEntity(7, byteArrayOf(7)), SignalPreKeyEntity(8, byteArrayOf(8))))
        dao.deletePreKey(7)
        assertArrayEquals(byteArrayOf(8), dao.getAllPreKeys().single().keyData)
        dao.upsertSignedPreKey(SignalSignedPreKeyEntity(1, byteArrayOf(9)))
        assertArrayEquals(byteArrayOf(9), dao.getSignedPreKey(1)!!.keyData)
        dao.upsertIdentity(SignalIdentityEntity("u1", byteArrayOf(5), isTrusted = true, isVerified = false))
        dao.setVerified("u1", true)
        assertEquals(true, dao.isVerified("u1"))
    }

    @Test
    fun rotatedGroupKeyIsActiveAndOlderKeyStaysReadable() = runBlocking {
        val store = GroupKeyStore(db.signalDao())
        store.storeKey("g1", byteArrayOf(1))
        val first = store.getActiveKeyWithId("g1")!!
        store.storeKey("g1", byteArrayOf(2))
        assertArrayEquals(byteArrayOf(2), store.getActiveKey("g1"))
        assertArrayEquals(byteArrayOf(1), store.getKeyById("g1", first.keyId))
        assertEquals(listOf(2.toByte(), 1.toByte()), store.getRecentKeys("g1", 3).map { it.single() })
    }

    @Test
    fun aLateGroupSendAckMovesFailedToSentButLeavesReadAlone() = runBlocking {
        val dao = db.groupMessageDao()
        dao.upsert(GroupMessageEntity("m1", "g1", "u1", "Al", "hi", 1, "failed"))
        dao.updateSentAck("m1", "sent", 7)
        assertEquals("sent", dao.getById("m1")!!.status)
        dao.updateStatus("m1", "read")
        dao.updateSentAck("m1", "sent", 7)
        assertEquals("read", dao.getById("m1")!!.status)
    }

    @Test
    fun groupMembersListInJoinOrder() = runBlocking {
        val dao = db.groupDao()
        dao.upsert(Group("g1", "G", "u1", 1).toEntity())
        dao.upsertMembers(listOf(
            GroupMember("u2", "Bo").toEntity("g1").copy(joinedAt = 2),
            GroupMember("u1", "Al", GroupRole.ADMIN).toEntity("g1").copy(joinedAt = 1),
        ))
        db.groupMemberDao().setInboxQueueId("g1", "u2", "q2")
        val members = dao.observeMembers("g1").first().map { it.toDomain() }
        assertEquals(listOf("u1", "u2"), members.map { it.userId })
        assertEquals(GroupRole.ADMIN, members.first().role)
        assertEquals(listOf("u2"), db.groupMemberDao().getOtherMembers("g1", "u1").map { it.userId })
    }

    @Test
    fun callHistoryListsCallRowsAndCountsMissedOnes() = runBlocking {
        db.messageDao().upsert(MessageEntity("c1", "u1", "u1", "me", "", 100, "delivered", type = "call"))
        db.messageDao().upsert(MessageEntity("t1", "u1", "u1", "me", "hi", 200, "delivered"))
        db.messageActionDao().insert(MessageActionEntity("c1", "call", callStatus = "missed", callDirection = "incoming"))
        val repo = CallHistoryRepository(db.messageActionDao(), db.messageDao())
        assertEquals(listOf("c1"), repo.observeAllCalls().first().map { it.message.id })
        assertEquals(1, repo.observeMissedCount().first())
        repo.deleteCalls(setOf("c1"))
        assertTrue(repo.observeAllCalls().first().isEmpty())
    }
}
